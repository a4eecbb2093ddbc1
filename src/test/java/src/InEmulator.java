package src;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// Runs each test method inside the game: src.MainMIDlet is started in MicroEmulator (once per
// JVM; surefire forks one per test class; failsafe's SuiteIT starts it from the built jar, as the
// property "suite" names it) and the method runs on the test class as the MIDlet's
// own class loader loads it, so that it sees the running game's classes and their state.
public class InEmulator extends BlockJUnit4ClassRunner {

	private static ClassLoader loader;

	public InEmulator(Class<?> c) throws InitializationError {
		super(c);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				// The emulator starts once per JVM; later methods reuse the game's class loader.
				if (loader == null) {
					String suite = System.getProperty("suite");
					// In-memory records, so nothing survives the JVM. The device is 240x320.
					org.microemu.app.Main.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed",
							"--resizableDevice", "240", "320", suite == null ? "src.MainMIDlet" : suite });
					if (suite != null) {
						launch();
					}
					// Waits up to 200 × 100 ms = 20 s for the game, not the launcher, to be the
					// current MIDlet.
					for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null
							|| MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
						Thread.sleep(100);
					}
					loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				}
				// Loaded through the MIDlet's loader, the test's static fields are the running
				// game's.
				Class<?> c = loader.loadClass(getTestClass().getName());
				try {
					c.getMethod(method.getName()).invoke(c.newInstance());
				} catch (InvocationTargetException e) {
					// Reports the test's own failure, not the reflection wrapper.
					throw e.getCause();
				}
			}
		};
	}

	// Started from the suite's jar, the emulator's launcher lists its MIDlet: start it as its Start command does.
	private static void launch() throws Exception {
		Field list = Launcher.class.getDeclaredField("menuList");
		list.setAccessible(true);
		// Waits until the launcher has built its list.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher
				&& list.get(MIDletBridge.getCurrentMIDlet()) != null); i++) {
			Thread.sleep(100);
		}
		Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		launcher.commandAction(List.SELECT_COMMAND, (Displayable) list.get(launcher));
	}
}
