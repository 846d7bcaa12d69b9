package com.zendeno.api.probe.injected;

/**
 * In addition to names, probes can select the color that will be used for
 * displaying custom types.
 *
 */
public interface TypeCustomizer {
	/**
	 * The color for the custom type.
	 * @return the color value
	 */
	public int getColor();
}
