/*
 * Defines two families of checked exceptions, recognition failures and communication failures.
 * Each one carries a fixed message key rather than free text, and catching a family's base class
 * also catches its specific subclasses.
 */
package bo;

public class CustomExceptions {

	public static class RecognizeException extends Exception {
		public RecognizeException() {
			super("RECOGNIZE_EXCEPTION_UNKNOWN");
		}

		/**
		 * Protected, so subclasses can pass their own fixed key while code outside the package
		 * gets only the unknown key.
		 */
		protected RecognizeException(String msg) {
			super(msg);
		}
	}

	public static class CRCException extends RecognizeException {
		public CRCException() {
			super("RECOGNIZE_EXCEPTION_CRC");
		}
	}

	public static class DestinationException extends RecognizeException {
		public DestinationException() {
			super("RECOGNIZE_EXCEPTION_DESTINATION");
		}
	}

	/**
	 * The timeout, interrupt, configuration and open exceptions all extend this base, so one catch
	 * handles every one of them.
	 */
	public static class CommunicationException extends Exception {
		public CommunicationException() { super("COMMUNICATION_EXCEPTION_UNKNOWN");	}
		protected CommunicationException(String msg) { super(msg); }
	}

	public static class TimeoutException extends CommunicationException {
		public TimeoutException() {
			super("COMMUNICATION_EXCEPTION_TIMEOUT");
		}
	}

	public static class InterruptException extends CommunicationException {
		public InterruptException() { super("COMMUNICATION_EXCEPTION_EXTERNAL_INTERRUPT"); }
	}

	public static class ConfigurationException extends CommunicationException {
		public ConfigurationException() { super("COMMUNICATION_EXCEPTION_CONFIGURATION_NOT_FINISHED"); }
	}

	public static class OpenException extends CommunicationException {
		public OpenException() { super("COMMUNICATION_EXCEPTION_PORT_NOT_OWNED"); }
	}
}
