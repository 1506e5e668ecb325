package com.orange.fr.cloudorange.common.support;

import android.os.Bundle;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.ActionToStack.ActionType;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <b>A class which contains all action for a folder.</b>
 * 
 */
public class ActionStackManager extends BaseRestoreManager
{
	private static final AppLogger log = AppLogger.forClass(ActionStackManager.class);

	/** Singleton instance */
	private static ActionStackManager instance = null;

	/** all actions for a folder */
	private HashMap<StackSource, LinkedList<ActionToStack>> stacks;
	private HashMap<StackSource, Hashtable<Integer, ActionToStack>> actionsById;

	/** counter used to give ids to the stacked actions */
	private static AtomicInteger stackIdCounter = new AtomicInteger(0);

	/** the current stack source*/
	private StackSource stackSource;

	/** the current universe */
	private Universe currentUniverse = null;

	/**
	 * Hide constructor for singleton
	 */
	private ActionStackManager()
	{
		// A new manager starts on the CLOUD stack. clearActions also puts it back to CLOUD.
		stackSource = StackSource.CLOUD;

		// Both sources get an empty stack and an empty id table at creation. This way
		// stacks.get(stackSource) and actionsById.get(stackSource) always find an entry, whichever
		// source is current.
		stacks = new HashMap<StackSource, LinkedList<ActionToStack>>();
		stacks.put(StackSource.CLOUD, new LinkedList<ActionToStack>());
		stacks.put(StackSource.HUB, new LinkedList<ActionToStack>());

		actionsById = new HashMap<StackSource, Hashtable<Integer, ActionToStack>>();
		actionsById.put(StackSource.CLOUD, new Hashtable<Integer, ActionToStack>());
		actionsById.put(StackSource.HUB, new Hashtable<Integer, ActionToStack>());
	}

	/**
	 * Singleton instanciation
	 * 
	 * @return instance
	 */
	public static synchronized ActionStackManager getInstance()
	{
		// The method is synchronized, so the instance is created only once even when called from
		// several threads.
		if (null == instance)
		{
			instance = new ActionStackManager();
		}
		return instance;
	}

	/**
	 * @param stackSource
	 *            a stack source of type Homebox or Cloud
	 */
	public void setStackSource(StackSource stackSource)
	{
		log.debug("setCurrentStackSource", "setCurrentStackSource to " + stackSource);
		this.stackSource = stackSource;
	}

	/**
	 * @return the action stack of the current stack source
	 */
	private LinkedList<ActionToStack> getActionStack()
	{
		log.debug("getActionStack", "GetActionStack with StackSource " + stackSource);
		return stacks.get(stackSource);
	}

	/* --------- LIFE CYCLE + STATE --------- */

	@Override
	public void saveManagerState(BaseActivity parent, Bundle savedInstanceState)
	{
		if (null != currentUniverse)
		{
			log.info("saveState", "Univers from saveState ActionStackManager " + currentUniverse);
			savedInstanceState.putSerializable("BundleCurrentUniverse", currentUniverse);
		}
		else
		{
			log.error("saveState", "Current universe is null");
		}

		// stacks.size() counts sources, not actions. After construction it is 2, so the map is
		// saved even when both stacks are empty.
		if (stacks != null && stacks.size() > 0)
		{
			// Only the stacks map and the id counter are saved. The per-source id tables are not
			// saved and are not rebuilt on restore.
			savedInstanceState.putSerializable("BundleStackActions", stacks);
			savedInstanceState.putInt("BundleCurrentStackId", stackIdCounter.get());
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void restoreManagerState(BaseActivity parent, Bundle savedInstanceState, Object... state)
	{
		if (savedInstanceState.containsKey("BundleCurrentUniverse"))
		{
			currentUniverse = (Universe) savedInstanceState.getSerializable("BundleCurrentUniverse");
			log.info("restoreState", "Univers from restore ActionStackManager " + currentUniverse);
		}

		// The restored actions are flagged as restored
		if (savedInstanceState.containsKey("BundleStackActions") && (null == stacks || (stacks.get(StackSource.CLOUD).isEmpty() && stacks.get(StackSource.HUB).isEmpty())))
		{
			log.info("restoreState", "Restore stack actions");
			stacks = new HashMap<StackSource, LinkedList<ActionToStack>>(
					(HashMap<StackSource, LinkedList<ActionToStack>>) savedInstanceState.getSerializable("BundleStackActions"));
			log.trace("restoreState", "Restored stack : " + stacks);
			// The counter resumes from the saved value, so new actions get ids after the restored
			// ones instead of starting again at 1.
			stackIdCounter.set(savedInstanceState.getInt("BundleCurrentStackId", 0));
			for (StackSource stackSource : stacks.keySet())
			{
				for (ActionToStack action : stacks.get(stackSource))
				{
					action.setRestored(true);
				}
			}
		}
	}

	/* --------- FOLDER ACTIONS --------- */

	/**
	 * Add a folder from a remote folder id. The details of this folder will be retrieved in cache.
	 * 
	 * @param idFolder
	 *            the remote id of the folder to add
	 * @return the corresponding ActionToStack in stack
	 */
	public ActionToStack pushIdFolder(String idFolder)
	{
		ActionToStack action = null;
		log.debug("pushIdFolder", "Push id folder '" + idFolder + "' to stack source " + stackSource);
		FolderDto folderDto = CacheManager.getInstance().findFolder(idFolder);
		if (null == folderDto)
		{
			log.error("pushIdFolder", "folderDto is null");
		}
		else if (folderDto.getSource() != stackSource.sourceKind)
		{
			// When the folder's backend does not match the current source, nothing is pushed and
			// null is returned. Debug builds throw instead, so the mismatch shows up during
			// development.
			if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
			{
				if (stackSource.equals(StackSource.CLOUD))
				{
					throw new IllegalStateException("push HUB folder to Cloud StackSource");
				}
				else if (stackSource.equals(StackSource.HUB))
				{
					throw new IllegalStateException("push Cloud folder to HUB StackSource");
				}
			}
			else
			{
				DebugUtils.logStackTrace("Pushing folder with not correct StackSource");
			}

		}
		else
		{
		    // The counter is static and shared by both sources, so ids are unique across CLOUD and
		    // HUB. It starts at 0 and is incremented before use, so the first id is 1.
		    int idStack = stackIdCounter.incrementAndGet();
			action = new ActionToStack(idStack, null,null,
					ActionToStack.ActionType.PATH, idFolder, CacheProvider.RowSource.fromPath);
			// The head of the list is the current action, because peek and poll read from the
			// front.
			getActionStack().addFirst(action);
			actionsById.get(stackSource).put(action.getId(), action);
			log.debug("pushIdFolder", "Add Action to stack (in first) : " + action);
		}

		return action;
	}

	/**
	 * Add a search.
	 * 
	 * @param listFolderDto
	 *            folders result of the search
	 * @param listFileDto
	 *            files result of the search
	 * 
	 * @return the corresponding ActionToStack in stack
	 */
	public ActionToStack pushSearch(List<FolderDto> listFolderDto, ArrayList<FileDto> listFileDto,  String q, String order, int pagecount, int pagesize)
	{
		// Remove the current action if it is a search one
		if (null != getCurrentAction() && getCurrentAction().getType() == ActionType.SEARCH)
		{
			// A search pushed while a search is current replaces it instead of stacking on top of
			// it.
			ActionToStack action = getActionStack().poll();
			log.debug("pushSearch", "Remove Action to stack (in first) : " + action);
		}

		// Push the search action
	    int idStack = stackIdCounter.incrementAndGet();
		ActionToStack action = new ActionToStack(idStack,listFolderDto,listFileDto,
				ActionType.SEARCH, q, order, pagecount,pagesize, CacheProvider.RowSource.fromSearch);
		getActionStack().addFirst(action);
		actionsById.get(stackSource).put(action.getId(), action);
		log.debug("pushSearch", "Add Action to stack (in first) : " + action);

		return action;
	}

	/**
	 * Create FolderDto action stack from idFolder, last element of the Path is the idFolder.
	 * 
	 * @param idFolder
	 *            the remote id of the folder
	 * @param universe the universe 
	 */
	public void goToIdFolder(String idFolder, Universe universe)
	{
		FolderDto folderDto = CacheManager.getInstance().findFolder(idFolder);
		if (folderDto.getSource() == Backend.HUB)
		{
			setStackSource(StackSource.HUB);
		}
		else
		{
			setStackSource(StackSource.CLOUD);
		}

		ArrayList<String> listIdFolder = new ArrayList<String>();
		String currentIdFolder = idFolder;
		// This walks from the folder toward the root and inserts each id at the front, so the list
		// ends root-first. It stops when the lookup returns an empty string. Example: chain C → B
		// → A → "" gives [A, B, C].
		while (!"".equals(currentIdFolder))
		{
			listIdFolder.add(0, currentIdFolder);
			String parentIdFolder = CacheManager.getInstance().getFolderName(currentIdFolder);
			log.debug("goToIdFolder", "Parent folder of " + currentIdFolder + " : " + parentIdFolder);
			currentIdFolder = parentIdFolder;
		}

		log.debug("goToIdFolder", "ID folder Path for " + idFolder + " : " + listIdFolder);
		setCurrentUniverse(universe);

		// Only the target source's stack is cleared. The other source's stack is kept.
		clearActions(false);
		// clearActions has just reset the source to CLOUD, so the source must be set again before
		// pushing.
		if (folderDto.getSource() == Backend.HUB)
		{
			setStackSource(StackSource.HUB);
		}
		else
		{
			setStackSource(StackSource.CLOUD);
		}

		for (String entry : listIdFolder)
		{
			// On non-CLOUD backends the "/" entry is skipped, so those stacks never hold a root
			// path action.
			if (folderDto.getSource() != Backend.CLOUD && entry.equals("/"))
			{
				continue;
			}
			// Each push goes to the front. With [A, B, C], C ends up as the current action and A
			// at the bottom.
			pushIdFolder(entry);
		}

		log.debug("goToIdFolder", "Current stack : " + this.toString());
		log.debug("goToIdFolder", "Current action : " + this.getCurrentAction());
	}

	public List<FolderDto> getBreadcrumb()
	{
		List<FolderDto> breadcrumb = new ArrayList<FolderDto>();
		StringBuffer debug = new StringBuffer();
		// The stack is walked from the current action downward, and each folder is inserted at
		// index 0. The breadcrumb therefore ends up root-first, with the current folder last.
		for (ActionToStack entry : getActionStack())
		{
			FolderDto folder = CacheManager.getInstance().findFolder(entry.getIdFolder());
			// A nameRes of -1 means the folder keeps its own name. Any other value replaces the
			// name with the localized string.
			if (null != folder && folder.flags.nameRes != -1)
			{
				folder.setName(MyCo.getAppContext().getString(folder.flags.nameRes));
			}

			if (null != folder && folder.flags != FolderType.FlatView && folder.flags != FolderType.Root && folder.flags != FolderType.RootHub)
			{
			    breadcrumb.add(0, folder);
				debug.append("[ " + folder.getId() + " : " + folder.getName() + " ] ---> ");
			}
		}
		log.debug("navigation", debug.toString());

		// A root entry with a null id and the universe label is always placed first. It is there
		// even when the stack is empty.
		FolderDto rootFolder = new FolderDto();
		rootFolder.setId(null);
		if (null != getCurrentUniverse())
		{
			rootFolder.setName(getCurrentUniverse().getLabel());
		}
		breadcrumb.add(0, rootFolder);
		return breadcrumb;
	}

	/* --------- SEARCH --------- */

	/** @return true if stack has search */
	public boolean hasSearch()
	{
		return (null != getSearchAction());
	}

	/** Remove the search actions from the stack */
	public void removeSearchActions()
	{
		if (hasSearch())
		{
			log.debug("removeSearchActions", "StackActionManager have search, remove it");
			// Actions are popped from the top until a search has been popped. Everything stacked
			// above that search is removed with it.
			ActionToStack action = pollAction();
			log.trace("removeSearchActions", "Remove action " + action);
			while (action != null && (action.getType() != ActionType.SEARCH))
			{
				action = pollAction();
				log.trace("removeSearchActions", "Remove action " + action);
			}

			// This repeats until no search remains, so afterwards the current stack has no SEARCH
			// action.
			if (hasSearch())
			{
				removeSearchActions();
			}
		}
		else
		{
			log.warn("removeSearchActions", "StackActionManager does not have search action !");
		}
	}

	/** @return the searchAction in stack if it exists, null if not */
	public ActionToStack getSearchAction()
	{
		ActionToStack searchAction = null;
		// The scan runs from the tail, so the search found is the one lowest in the stack, not the
		// most recent.
		for (int i = getActionStack().size() - 1; i >= 0; i--)
		{
			ActionToStack action = getActionStack().get(i);
			if (action.getType() == ActionType.SEARCH)
			{
				searchAction = action;
				break;
			}
		}

		return searchAction;
	}

	/* --------- ACTIONS --------- */

	/**
	 * @return the actual action
	 */
	public synchronized ActionToStack getCurrentAction()
	{
		// Returns null when the current stack is empty.
		return getActionStack().peek();
	}

	/**
	 * Retrieve and remove the current action of the stack
	 * 
	 * @return removed ActionToStack from stack
	 */
	public ActionToStack pollAction()
	{
		ActionToStack action = getActionStack().poll();
		log.debug("pollAction", "Remove Action to stack (in first) : " + action);

		return action;
	}

	/**
	 * Clean the stack from all his container
	 */
	public void clearAll()
	{
		clearActions(true);
	}

	/**
	 * Clean the stack
	 * 
	 * @param allSources
	 *            states if we want to clear actions for the current stack source or all sources
	 */
	public void clearActions(boolean allSources)
	{
		log.debug("clearActions", "Remove all Actions (allSources=" + allSources + ")");
		// The current source's id table is cleared, and with allSources every source's table is.
		actionsById.get(stackSource).clear();

		if (!allSources)
		{
			stacks.get(stackSource).clear();
		}
		else
		{
			for (StackSource source : stacks.keySet())
			{
				stacks.get(source).clear();
				actionsById.get(source).clear();
			}
		}
		// The source is reset to CLOUD in both modes. A caller that needs HUB must set it again
		// afterwards.
		stackSource = StackSource.CLOUD;
	}

	/**
	 * @param idAction
	 *            ActionToStack id
	 * @return a ActionToStack
	 */
	public ActionToStack getActionById(final int idAction)
	{
		// Only the current source's table is searched, so an id pushed under the other source
		// gives null.
		return actionsById.get(stackSource).get(idAction);
	}

	@Override
	public String toString()
	{
		return "currentUniverse : " + currentUniverse + ", actions : " + getActionStack().toString();
	}

	/* --------- UNIVERSE --------- */

	/** @return the currentUniverse */
	public Universe getCurrentUniverse()
	{
		if (currentUniverse == null)
		{
			PreferencesManager prefs = PreferencesManager.getInstance();
			if (prefs.contains(PreferenceKey.CurrentUniverse))
			{
				// Universe.valueOf throws IllegalArgumentException if the stored name is not a
				// Universe constant.
				currentUniverse = Universe.valueOf(prefs.getString(PreferenceKey.CurrentUniverse, Universe.MY_DISK.name()));
				log.debug("getCurrentUniverse", "Get current univers by SharedPreferences : " + currentUniverse);
			}
			else
			{
				log.debug("getCurrentUniverse", "Get default current univers : MY_DISK");
				// The default goes through setCurrentUniverse so that MY_DISK is also persisted.
				setCurrentUniverse(Universe.MY_DISK);
			}
		}
		return currentUniverse;
	}

	/**
	 * Change the current universe
	 * 
	 * @param to the universe to swith to
	 */
	public void setCurrentUniverse(Universe to)
	{
	    log.info("setCurrentUniverse", "Change universe '" + currentUniverse + "' to universe '" + to + "'");
		// Search actions are dropped only when switching from a known universe to a different one.
		// Only the current source's stack is affected.
		if (null != currentUniverse && to != currentUniverse &&  ActionStackManager.getInstance().hasSearch())
		{
			log.info("setCurrentUniverse", "Current universe has changed ("+currentUniverse+" => "+to+"), remove search actions");
			ActionStackManager.getInstance().removeSearchActions();
		}

		// A null universe is not persisted. The field still becomes null, so the next
		// getCurrentUniverse reloads the value from preferences.
		if (null != to)
		{
			PreferencesManager.PreferencesEditor edit = PreferencesManager.getInstance().edit();
			edit.putString(PreferenceKey.CurrentUniverse, to.name());
			edit.commit();
		}

		currentUniverse = to;
	}

    /**
     * Enum to define the StackSource
     */
    public enum StackSource
    {
        /** a cloud stack type */
        CLOUD(Backend.CLOUD),
        /** a hub stack type */
        HUB(Backend.HUB);

        /** the kind of stack source */
        public Backend sourceKind;

        /**
         * Constructor.
         * 
         * @param sourceKind
         *            source kind
         */
        private StackSource(Backend sourceKind)
        {
            this.sourceKind = sourceKind;
        }
    }

	public void deleteFolder(String idFolder){
	    log.debug("deleteFolder", "Check actions to remove for idFolder:"+idFolder);
        try
        {
            // The scan only checks whether some action refers to idFolder. The polling below then
            // removes from the top down to and including the topmost action for that folder.
            for (int i = this.stacks.get(stackSource).size() - 1; i >= 0; i--)
            {
                String actionIdFolder = this.stacks.get(stackSource).get(i).getIdFolder();
                if (actionIdFolder.equals(idFolder)){
                    ActionToStack poll;
                    do{
                        poll = this.stacks.get(stackSource).poll();
                        log.trace("deleteFolder", "action removed for idFolder:"+poll.getIdFolder());
                    }
                    while(poll != null && !poll.getIdFolder().equals(idFolder));
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception stops the removal. Actions already polled stay removed.
            log.warn("deleteFolder", "Error when remove idFolder from stack", e);
        }
    }
}
