package com.chilkatsoft;

/**
 * Java wrapper around a native Chilkat CGI object.
 */
public class CkCgi {
	  private long swigCPtr;
	  protected boolean swigCMemOwn;

	  public CkCgi(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * A null wrapper maps to pointer 0.
	   */
	  public static long getCPtr(CkCgi obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @Override
	protected void finalize() {
	    // Releases the native object if delete was never called; an explicit delete makes this a
	    // no-op.
	    delete();
	  }

	  /**
	   * Frees the native object at most once: it runs only while the pointer is nonzero and ends
	   * by zeroing it, so calling it again or from finalize does nothing.
	   */
	  public synchronized void delete() {
	    if(swigCPtr != 0) {
	      if(swigCMemOwn) {
	        // Ownership is cleared before the native delete, so nothing can free the same pointer
	        // a second time.
	        swigCMemOwn = false;
	        chilkatJNI.delete_CkCgi(swigCPtr);
	      }
	      // The pointer is zeroed even when this wrapper does not own the native object; it is
	      // detached but not freed.
	      swigCPtr = 0;
	    }
	  }

	  public CkCgi() {
	    // The wrapper created here owns the new native object and frees it on delete.
	    this(chilkatJNI.new_CkCgi(), true);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be saved by calling SaveLastError.
	   */
	  public boolean SaveLastError(String outPath) {
	    return chilkatJNI.CkCgi_SaveLastError(swigCPtr, this, outPath);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorXml</b> returns the last error information as XML.
	   */
	  public void LastErrorXml(CkString str) {
	    chilkatJNI.CkCgi_LastErrorXml(swigCPtr, this, CkString.getCPtr(str), str);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorHtml</b> returns the last error information in HTML format.
	   */
	  public void LastErrorHtml(CkString str) {
	    chilkatJNI.CkCgi_LastErrorHtml(swigCPtr, this, CkString.getCPtr(str), str);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorText</b> returns the last error information as plain text.
	   */
	  public void LastErrorText(CkString str) {
	    chilkatJNI.CkCgi_LastErrorText(swigCPtr, this, CkString.getCPtr(str), str);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorText</b> returns the last error information as plain text.
	   */
	  public String lastErrorText() {
	    return chilkatJNI.CkCgi_lastErrorText(swigCPtr, this);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorXml</b> returns the last error information as XML.
	   */
	  public String lastErrorXml() {
	    return chilkatJNI.CkCgi_lastErrorXml(swigCPtr, this);
	  }

	  /**
	   * When the Chilkat function returns a "failure" value or the application suspects
	   * a problem, the last error information can be viewed by calling LastErrorText,
	   * LastErrorHtml, or LastErrorXml.
	   * 
	   * <b>LastErrorHtml</b> returns the last error information in HTML format.
	   */
	  public String lastErrorHtml() {
	    return chilkatJNI.CkCgi_lastErrorHtml(swigCPtr, this);
	  }

}
