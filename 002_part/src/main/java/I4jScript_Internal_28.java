/*
 * Makes the form component visible only when running on Windows, and hides it on any other system.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_28 extends Script {
    private void eval(Context context, FormComponent component, FormEnvironment environment, JCheckBox box) throws Exception {
        component.setVisible(Util.isWindows());
    }

    protected Object evaluate(Object[] objects) throws Exception {
        // Arguments arrive by position (context, component, environment, check box); a wrong order
        // or type fails the cast with ClassCastException.
        eval((Context) objects[0], (FormComponent) objects[1], (FormEnvironment) objects[2], (JCheckBox) objects[3]);
        return null;
    }
}
