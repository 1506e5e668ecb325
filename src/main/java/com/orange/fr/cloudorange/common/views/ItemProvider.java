package com.orange.fr.cloudorange.common.views;

import com.orange.fr.cloudorange.common.dto.FileDto;

/** Interface qui fournit un item.  */
public interface ItemProvider {
	
	/**
	 * Récupérer l'item.
	 * @return L'item en question.
	 */
	FileDto getItem();
	
	/**
	 * Saisir un statut.
	 * @param playing Le nouveau statut.
	 */
	void setPlaying(final boolean playing);
	
}
