/*
 * Defines a single callback that receives diagnostics from scanners. Diagnostic carries a message,
 * an optional detail, an optional packet number and an optional causing exception, and toString
 * joins whichever are present. ErrorDiagnostic and WarningDiagnostic only fix the severity through
 * their class; only ErrorDiagnostic can wrap an exception.
 */
package com.evtario.jmftoy.analysis;

/** We need an interface to handle diagnostic output
 * from some of our scanners.
 */
public interface DiagnosticSink {
  public abstract static class Diagnostic {
    public  final String message;
    public  final Long packetNumber;
    public  final String detail;
    public  final Throwable cause;

    public Diagnostic(String message, String detail, Long packetNumber) {
      this.message = message;
      this.detail = detail;
      this.packetNumber = packetNumber;
      this.cause = null;
    }

    public Diagnostic(String message, Long packetNumber) {
      this.message = message;
      this.detail = null;
      this.packetNumber = packetNumber;
      this.cause = null;
    }

    /**
     * The message may be null here, in which case toString falls back to the cause's localized
     * message.
     */
    public Diagnostic(Throwable e, Long packetNumber) {
      /* I am going to assume that it has a meaningful message. */
      this.message = e.getMessage();
      this.detail = null;
      this.packetNumber = packetNumber;
      this.cause = e;
    }


    /** fill in packetNumber, detail, message as available. */
    public String toString() {
      // Builds "message: detail : pkt #N", leaving out the detail and packet number when they are
      // null.
      StringBuffer rval = new StringBuffer();
      if (message == null) rval.append(cause.getLocalizedMessage());
      else rval.append(message);
      if (detail != null) rval.append(": "+detail);
      if (packetNumber != null) rval.append(" : pkt #"+packetNumber);
      return rval.toString();
    }
  }
  public static class ErrorDiagnostic extends Diagnostic {
    public ErrorDiagnostic(String message, String detail, Long packetNumber) {
      super(message,detail,packetNumber);
    }
    public ErrorDiagnostic(String message, Long packetNumber) {
      super(message,packetNumber);
    }
    public ErrorDiagnostic(Throwable e, Long packetNumber) {
      super(e,packetNumber);
    }
  }
  public static class WarningDiagnostic extends Diagnostic {
    public WarningDiagnostic(String message, String detail, Long packetNumber) {
      super(message,detail,packetNumber);
    }
    public WarningDiagnostic(String message, Long packetNumber) {
      super(message,packetNumber);
    }
  }
  /**
   * Called once per finding; implementations decide where it goes, such as DiagnosticWriterSink
   * printing it.
   */
  public void diagnostic(Diagnostic x);
}
