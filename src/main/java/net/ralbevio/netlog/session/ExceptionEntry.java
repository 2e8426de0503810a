package net.ralbevio.netlog.session;

public class ExceptionEntry extends LogEntry {
	
	private String exClass, exMessage, exStacktrace;
	
	/**
	 * Create a new ExceptionEntry with the specified exception information.
	 * @param exClass the fully qualified class name of the Exception.
	 * @param exMessage the message in the exception at the time it was thrown.
	 * @param exStacktrace the formatted stack trace of the exception.
	 */
	public ExceptionEntry(Level level, long timestamp, String exClass, String exMessage, String exStacktrace) {
		super(level, timestamp);
		this.exClass = exClass;
		this.exMessage = exMessage;
		this.exStacktrace = exStacktrace;
	}
	
	public ExceptionEntry(Level level, Throwable e, long timestamp) {
		super(level, timestamp);
		exClass = e.getClass().getName();
		exMessage = e.getMessage();
		// Only this top-level message is turned into an empty string; null messages in the stack
		// text below still print as "null".
		if (exMessage == null) exMessage = "";
		exStacktrace = "";
		// Walks the cause chain from the outermost throwable inward: one "Class: message" line per
		// throwable, then one "  method in File.java:42" line per frame, each ending in CRLF.
		while (e != null) {
			exStacktrace += e.getClass().getName() + ": " + e.getMessage() + "\r\n";
			for (StackTraceElement s : e.getStackTrace()) {
				exStacktrace += "  " + s.getMethodName() + " in " + s.getFileName() + ":"
						+ s.getLineNumber() + "\r\n";
			}
			e = e.getCause();
		}
	}
	
	public String getExceptionName() {
		return exClass;
	}
	
	public String getExceptionMessage() {
		return exMessage;
	}
	
	public String getExceptionStack() {
		return exStacktrace;
	}

	@Override
	public String formatText(long delta) {
		return super.formatText(delta) + ' ' + getExceptionName() + ": "
			+ getExceptionMessage() + "\r\n" + getExceptionStack();
	}	
	
}
