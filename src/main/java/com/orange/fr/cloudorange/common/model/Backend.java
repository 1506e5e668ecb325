/*
 * Names the two backend kinds, HUB and CLOUD, with no attached data.
 */
package com.orange.fr.cloudorange.common.model;

public enum Backend {
	HUB,CLOUD;
}
