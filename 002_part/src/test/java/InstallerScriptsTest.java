/*
 * Calls the installer's script classes through evaluate, as the runtime would. It passes interface
 * instances built with java.lang.reflect.Proxy, each of which answers one named method. The
 * context answers getBooleanVariable from a fixed map. The tests check each script's return value,
 * and for the form script, the visibility it sets on the component.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JCheckBox;

import org.junit.Test;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;

/** Calls each script the way the installer runtime does, through Script.evaluate(Context, Bean, Object[]). */
public class InstallerScriptsTest {

	/** An instance of the interface that answers only the named method, from the given handler. */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, final String method, final Function<Object[], Object> answer) {
		// The handler also receives Object's methods such as toString and equals. Any method other
		// than the named one throws, so a script that calls something unexpected fails the test.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			if (m.getName().equals(method)) {
				return answer.apply(args);
			}
			throw new UnsupportedOperationException(m.getName());
		});
	}

	/** An instance that the script only passes around. */
	private static <T> T unused(Class<T> type) {
		// No method has an empty name, so the null handler is never applied and every call throws.
		return answering(type, "", null);
	}

	private InstallerContext context() {
		Map<String, Boolean> variables = new HashMap<>();
		variables.put("createQuicklaunchIconAction", true);
		variables.put("createDesktopLinkAction", false);
		// A variable name that is not in the map yields null.
		return answering(InstallerContext.class, "getBooleanVariable", args -> variables.get((String) args[0]));
	}

	@Test
	public void checkBoxIsVisibleOnlyOnWindows() throws Exception {
		// The one-element array lets the lambda record the value passed to setVisible. It stays
		// null if setVisible is never called, and the assertion then fails.
		Boolean[] visible = new Boolean[1];
		FormComponent component = answering(FormComponent.class, "setVisible", args -> visible[0] = (Boolean) args[0]);
		Object result = new I4jScript_Internal_28().evaluate(context(), component,
				new Object[] {unused(FormEnvironment.class), new JCheckBox()});
		assertEquals(null, result);
		// The expected visibility comes from the os.name property: true only when it starts with
		// "Windows".
		assertEquals(System.getProperty("os.name").startsWith("Windows"), visible[0]);
	}

	@Test
	public void quicklaunchConditionReturnsItsVariable() throws Exception {
		Object result = new I4jScript_Internal_29().evaluate(context(), unused(InstallAction.class), new Object[0]);
		// The script returns the context's createQuicklaunchIconAction variable, set to true in
		// the map.
		assertEquals(Boolean.TRUE, result);
	}

	@Test
	public void desktopLinkConditionReturnsItsVariable() throws Exception {
		Object result = new I4jScript_Internal_30().evaluate(context(), unused(InstallAction.class), new Object[0]);
		// createDesktopLinkAction is false in the map, so the result is FALSE.
		assertEquals(Boolean.FALSE, result);
	}
}
