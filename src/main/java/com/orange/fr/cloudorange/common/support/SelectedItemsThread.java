/*
 * Counts the manager's selection in the background: it clears the shared stopped flag, walks the
 * tree with countSelectedFiles or, for media filters, takes the root's total, then stores and
 * reports any result other than -1.
 */
package com.orange.fr.cloudorange.common.support;

class SelectedItemsThread extends Thread {
	
	final MultiSelectManager manager;
	final IndexListener listener;
	SelectedItemsThread(MultiSelectManager _manager,IndexListener _listener){
		super();
		manager = _manager;
		listener = _listener;
	}
	
	@Override
	public void run(){
		manager.stopped =false;
		int result;
		if(!manager.mediaType.includesMedia){
			result = manager.countSelectedFiles(manager.multiSelectRoot);
		} else {
			result = manager.multiSelectRoot.getTotalCount();
		}
		
		if(result !=-1){
			manager.selectedItemCount = result;
			listener.onIndexSelected(result);
			
		}
		
		MultiSelectManager.logger.debug("getSelectedItem", "End");

		
		super.run();
	}
}
