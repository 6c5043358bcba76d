/*
 * Decides whether the action runs by returning the installer's boolean variable named
 * createDesktopLinkAction.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_30 extends Script {
    private boolean eval(InstallerContext installerContext, InstallAction installAction) throws Exception {
        return installerContext.getBooleanVariable("createDesktopLinkAction");
    }

    protected Object evaluate(Object[] objects) throws Exception {
        // Boxes the boolean for the Object-returning evaluate; arguments are cast in order,
        // context first, then action.
        return PrimitiveWrapper.wrap(eval((InstallerContext) objects[0], (InstallAction) objects[1]));
    }
}
