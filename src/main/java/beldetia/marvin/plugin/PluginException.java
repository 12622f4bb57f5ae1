package beldetia.marvin.plugin;

/**
 * Thrown when a calculator plug-in cannot accept its parameters or input, or cannot compute a result.
 */
public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
