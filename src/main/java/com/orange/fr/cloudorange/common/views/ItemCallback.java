package com.orange.fr.cloudorange.common.views;

import com.orange.fr.cloudorange.common.dto.FileDto;

/** IG Interface pour marquer un item.  */
public interface ItemCallback {
	
	/**
	 * Marquer l'item en question.
	 * @param file l'item en question.
	 */
	void setFile(final FileDto file);
	
}
