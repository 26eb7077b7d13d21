// Stand-in for an IIR filter designer that Maven Central does not serve.
package org.jdsp.iirfilterdesigner.exceptions;

public class BadFilterParametersException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadFilterParametersException(String message) {
		super(message);
	}
}
