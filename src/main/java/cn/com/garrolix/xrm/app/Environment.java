package cn.com.garrolix.xrm.app;

/**
 * The corelib directories under the app's package: Environment.getTempDirectory(context) and
 * Environment.getLogcatDirectory(context) are the same directories as in corelib.
 */
public class Environment extends cn.com.garrolix.corelib.app.Environment {

    private Environment() {
    }
}
