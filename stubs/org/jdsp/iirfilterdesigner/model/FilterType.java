// Stand-in for an IIR filter designer that Maven Central does not serve.
package org.jdsp.iirfilterdesigner.model;

public enum FilterType {
	LOWPASS, HIGHPASS
}
