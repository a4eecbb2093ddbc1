package src;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;

// Runs each test method inside the game: src.MainMIDlet is started in MicroEmulator (once per
// JVM; surefire forks one per test class) and the method runs on the test class as the MIDlet's
// own class loader loads it, so that it sees the running game's classes and their state.
public class InEmulator extends BlockJUnit4ClassRunner {

	private static ClassLoader loader;

	public InEmulator(Class<?> c) throws InitializationError {
		super(c);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				if (loader == null) {
					org.microemu.app.Main.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
							"src.MainMIDlet" });
					for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
						Thread.sleep(100);
					}
					loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				}
				Class<?> c = loader.loadClass(getTestClass().getName());
				try {
					c.getMethod(method.getName()).invoke(c.newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
