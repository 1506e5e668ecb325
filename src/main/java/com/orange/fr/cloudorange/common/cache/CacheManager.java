package com.orange.fr.cloudorange.common.cache;

import android.annotation.SuppressLint;
import android.content.Context;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.h.param.ShareSearchParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.GetSharesRequest;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dao.FileInfoDao;
import com.orange.fr.cloudorange.common.dao.FileInfoDao.FileInfoType;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dao.FolderPaginationDao;
import com.orange.fr.cloudorange.common.database.FileExtraInfoDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadPriority;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadType;
import com.orange.fr.cloudorange.common.dto.DownloadThumbnailDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.PagedEntriesDto;
import com.orange.fr.cloudorange.common.dto.PagedEntriesDto.Entry;
import com.orange.fr.cloudorange.common.dto.TaskDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.DownloadState;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gestionnaire de cache. Gère le stockage des fichier et thumbnail, ainsi que le stockage des méta-données (noms, id,
 * date...)
 */
public class CacheManager {

	private static final AppLogger logger = AppLogger.forClass(CacheManager.class);

	private static CacheManager instance = null;

	/** Folder database */
	private FolderInfoDao folderStore = null;
	/** File database */
	private com.orange.fr.cloudorange.common.database.FileDao fileStore = null;
	/** File extra info */
	private FileExtraInfoDao fileInfoStore = null;
	/** Pagination info */
	private com.orange.fr.cloudorange.common.database.FolderPaginationDao paginationStore = null;

	private Context context = null;

	private final int pageSize = 10;

	private final int batchSize = 10;

	/**
	 * Taille de la fenêtre d'éviction du cache, en octets.
	 */
	private final int windowCacheEvictionSize;

	public CacheManager() {
		super();
		folderStore = FolderInfoDao.getInstance();
		fileStore = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
		fileInfoStore = FileExtraInfoDao.getInstance();
		paginationStore = com.orange.fr.cloudorange.common.database.FolderPaginationDao.getInstance();
		context = MyCo.getAppContext();
		// The resource is in MB and the multiplication is done in int, so the value must stay
		// below 2048. Example: 5 becomes 5242880 bytes.
		windowCacheEvictionSize = Integer.parseInt(context.getString(R.string.windowCacheEvictionSizeMo)) * 1024 * 1024;
	}

	/**
	 * Lazily created. The constructor reads the app context, so it must be called after that
	 * context is set.
	 */
	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/**
	 * Cache budget in bytes: ratio of device storage minus the user's offline files, less a 10 MB
	 * margin, never below 0. Example: ratio 0.1, 32000 MB total and 2000 MB offline give 30000 MB,
	 * then 3000 - 10 = 2990 MB. The offline size is truncated to whole MB first.
	 */
	private long getCacheSize() {
		float rate = Float.parseFloat(context.getString(R.string.cacheSizeRatio));
		long offlineCacheSize = OfflineFileManager.getInstance().getOfflineCacheSize();
		offlineCacheSize = offlineCacheSize / 1024 / 1024;
		long totalSize = CloudUtils.getTotalStorageMb() - offlineCacheSize;
		long cacheSize = Math.max((long) (rate * totalSize) - 10, 0);
		logger.trace("getCacheSize", "deviceTotalStorage=" + CloudUtils.getTotalStorageMb() + " Mo, userOfflineCacheSize=" + offlineCacheSize + " Mo, maxAppCacheSize="
				+ totalSize + " Mo, appCacheSize=" + cacheSize + " Mo");
		return cacheSize * 1024 * 1024;
	}

	/*
	 * === retrieve date in database ===
	 */

	/**
	 * Retourne les méta-données dont l'ID est passé en paramètre.
	 * 
	 * @param id
	 *            Internal ID
	 */
	public FolderDto getFolderById(String id) {
		FolderDto folderMeta = null;
		FolderDao meta = folderStore.findById(id);
		if (meta != null) {
			folderMeta = new FolderDto(meta);
		}

		return folderMeta;
	}

	/**
	 * Tries the internal ID first, then the same string as an external ID.
	 */
	public FolderDto findFolder(String identifier) {
		FolderDto meta = getFolderById(identifier);
		if (meta == null) {
			meta = findFolderByExternalId(identifier);
			if (meta != null) {
				logger.debug("findFolder", "Folder founded by external ID '" + identifier + "' : " + meta);
			}
		} else {
			logger.debug("findFolder", "Folder founded by internal ID '" + identifier + "' : " + meta);
		}
		return meta;
	}

	/*
	 * === remove date from database ===
	 */

	public List<FileDao> deleteCache(boolean removeFolderMeta, boolean removeOfflineFiles, boolean onlyRemoveHubContent) {
		List<FileDao> removedFile = new ArrayList<FileDao>();
		logger.info("deleteCache", "Clear BDD cache (deleteFolders=" + removeFolderMeta + ", deleteOfflineFiles=" + removeOfflineFiles + ", onlyHubContent="
				+ onlyRemoveHubContent + " )");
		if (onlyRemoveHubContent) {
			logger.info("deleteCache", "Clear BDD cache - Hub Content");
			List<FileDao> hubFiles = fileStore.getHubFiles();
			removedFile = deleteHubContentCache(hubFiles);
		} else if (removeOfflineFiles) {
			logger.debug("deleteCache", "Remove all files");
			logger.info("deleteCache", "number files info deleted " + fileInfoStore.countFileInfos());
			logger.info("deleteCache", "number files deleted " + fileStore.deleteAllFiles());
		} else {
			// Remove cached files only.
			logger.debug("deleteCache", "Remove files excepted offline files");
			for (FileDao file : fileStore.getNonOfflineFiles()) {
				try {
					// Extra info is removed before the file row it refers to.
					fileInfoStore.deleteFileInfo(file.getId()); // /!\ Maj BDD
					fileStore.deleteFile(file.getId());// /!\ Maj BDD
					removedFile.add(file);
				} catch (Exception e) {
					logger.error("deleteCache", "Unable to remove file " + file);
				}
			}
		}

		int nbFoldersDeleted = 0;
		List<String> rootOfflineFolders = new ArrayList<String>();
		if (!onlyRemoveHubContent)
			rootOfflineFolders = fileStore.getOfflineRootPaths();
		nbFoldersDeleted = folderStore.deleteExcept(rootOfflineFolders, removeFolderMeta, onlyRemoveHubContent); // /!\ Maj BDD
		logger.info("deleteCache", "number folder deleted : " + nbFoldersDeleted);

		com.orange.fr.cloudorange.common.database.FolderPaginationDao.getInstance().deleteAll();

		return removedFile;
	}

	private List<FileDao> deleteHubContentCache(List<FileDao> hubFiles) {
		List<FileDao> removedFile = new ArrayList<FileDao>();
		for (FileDao file : hubFiles) {
			try {
				fileInfoStore.deleteFileInfo(file.getId()); // /!\ Maj BDD
				fileStore.deleteFile(file.getId());// /!\ Maj BDD
				removedFile.add(file);
			} catch (Exception e) {
				logger.error("deleteHubContentCache", "Unable to remove file " + file);
			}
		}
		return removedFile;
	}

	/*
	 * === Files management ===
	 */

	public FileDto getFileById(String idIdentifier) {

		FileDao fileDao = fileStore.getFileById(idIdentifier);
		logger.info("findFile", "File founded for id '" + idIdentifier + "' = " + fileDao);
		if (fileDao == null) {
			// Retry using external ID
			fileDao = fileStore.getFileByExternalId(idIdentifier);
			if (fileDao != null) {
				logger.info("findFile", "File founded for id '" + idIdentifier + "' by external ID = " + fileDao);
			}
		}

		FileDto meta = null;
		if (fileDao == null) {
			logger.info("findFile", "File '" + idIdentifier + "' not found");
		} else {
			meta = new FileDto(fileDao);
		}
		return meta;
	}

	public FileDto getFileByExternalId(String externalIdentifier) {
		FileDto meta = null;
		FileDao fileDao = fileStore.getFileByExternalId(externalIdentifier);
		if (fileDao != null)
			logger.info("findFile", "File found for id '" + externalIdentifier + "' by external ID = " + fileDao);
		else {
			logger.warn("getFileByExternalId", "File not found with external ID '" + externalIdentifier + "'");
		}
		if (fileDao != null)
			meta = new FileDto(fileDao);
		return meta;
	}

	public List<FileInfoDao> findFilesOfType(String idFile, FileInfoType type) {
		List<FileInfoDao> list = fileInfoStore.getFileInfoById(idFile, type.toString());
		logger.info("findFile", "File founded for id '" + idFile + "' = " + list);
		return list;
	}

	/**
	 * Null when the store returns null, and an empty list when it finds no entries.
	 */
	public List<TaskDto> findFileDtos(String idFile, FileInfoType type) {
		LinkedList<TaskDto> fileTaskDtoList = null;
		List<FileInfoDao> fileInfoDaos = findFilesOfType(idFile, type);
		if (fileInfoDaos != null) {
			fileTaskDtoList = new LinkedList<TaskDto>();
			for (FileInfoDao fileInfoDao : fileInfoDaos) {
				TaskDto taskDto = new TaskDto(fileInfoDao);
				fileTaskDtoList.add(taskDto);
			}
		}
		return fileTaskDtoList;

	}

	public boolean isThumbnailDownloaded(String idFile) {
		boolean res = false;
		if (idFile == null) {
			logger.error("isThumbnailDownloaded", "File ID is null");
		} else {
			String thumbnail = getThumbnailLocalName(idFile);
			if (thumbnail != null)
				res = true;
			else
				res = false;
		}

		return res;
	}

	public boolean isFileDownloaded(String idFile) {
		boolean res = false;
		if (idFile == null) {
			logger.error("isFileDownloaded", "File ID is null !");
		} else {
			FileDao fileDao = fileStore.getFileById(idFile);
			if (fileDao == null) {
				logger.error("isFileDownloaded", "File ID " + idFile + " does not exists");
			} else {
				if (fileDao.getStatus() == DownloadState.Downloaded)
					res = true;
				else
					res = false;

				logger.debug("isFileDownloaded", "Is file ID " + idFile + " downloaded ? " + res);
			}
		}

		return res;
	}

	public String getFolderPath(String folderIdentifier) {
		FolderDao meta = folderStore.findById(folderIdentifier);
		if (meta == null) {
			return null;
		} else {
			return meta.getPathToRoot();
		}
	}

	public String getFileExternalId(String identifier) {
		FileDto file = getFileById(identifier);
		return (file == null) ? null : file.getExternalId();
	}

	public String getFolderName(String folderIdentifier) {
		FolderDao meta = folderStore.findById(folderIdentifier);
		if (meta == null) {
			return "";
		} else {
			return meta.getIdParent();
		}
	}

	public String getOrCreateFolderId(String externalId, String pathToRoot, Universe universe) {
		String idFolder;
		FolderDao meta = folderStore.findByExternalId(externalId);
		if (meta == null) {
			// No folder found with external ID
			logger.debug("getOrCreateFolderIDByExternalID", "Folder (ID " + externalId + ") does not exists : create folder hierarchy");
			ArrayList<String> parentIds = buildFolderHierarchy(pathToRoot, universe);
			// The last element is the deepest folder, the one matching pathToRoot. getRootFolder
			// creates the root on demand, so the list normally holds at least the root ID.
			idFolder = parentIds.get(parentIds.size() - 1);
		} else {
			idFolder = meta.getId();
		}
		return idFolder;
	}

	public FolderDto findFolderByExternalId(String identifier) {
		FolderDto meta = null;
		FolderDao daoMeta = folderStore.findByExternalId(identifier);
		if (daoMeta != null)
			meta = new FolderDto(daoMeta);
		return meta;
	}

	/**
	 * Returns the IDs from the root down to the deepest folder, creating each missing level.
	 * Example: "a/b/" yields [root, id of "/a", id of "/a/b"], with external IDs "a/" and "a/b/".
	 * Empty segments are skipped, so "//a" behaves like "a". The list is empty only when no root
	 * folder can be obtained.
	 */
	private ArrayList<String> buildFolderHierarchy(String path, Universe universe) {
		ArrayList<String> parentIds = new ArrayList<String>();

		// Retrieve root folder:
		FolderDto rootFolder = getRootFolder(universe);
		if (rootFolder == null) {
			logger.error("buildFolderHierarchy", "Root folder is null for universe " + universe);
		} else {
			String parentId = rootFolder.getId();
			logger.debug("buildFolderHierarchy", "Create folder hierarchy for path '" + path + "' in root folder " + rootFolder);

			parentIds.add(parentId);

			if (path.equals("/") || path.equals("")) {
				// No path? Nothing to do,
				// use root as document destination
			} else {
				// Build path hierarchy if not already created:
				String[] folders = path.split("/");

				String pathToRoot = "";
				String logicalPath = "";

				for (String folder : folders) {
					if (!folder.equals("")) {
						logicalPath += "/" + folder;
						pathToRoot += folder + "/";
						String currentFolder = getFolderFromLogicalPath(logicalPath, universe);
						if (currentFolder == null) {
							FolderDao meta = new FolderDao(logicalPath, currentFolder, folder, 0, parentId, universe);
							meta.setExternalId(pathToRoot);
							// Folders whose path starts with "__hubmm" are tagged as Hub content,
							// and all others as Cloud.
							meta.setSource(pathToRoot.startsWith("__hubmm") ? Backend.HUB : Backend.CLOUD);
							currentFolder = folderStore.insert(meta);
						}
						parentIds.add(currentFolder);
						parentId = currentFolder;
					}
				}
			}
		}
		return parentIds;
	}

	/*
	 * === Special folders management ===
	 */

	/**
	 * Retourne le dossier de départ
	 */
	public FolderDto getRootFolder(Universe universe) {
		FolderDto rootFolder = null;

		FolderDao rootFolderMeta = getSpecialFolder(FolderType.Root);

		if (rootFolderMeta != null) {
			rootFolder = new FolderDto(rootFolderMeta);
		}

		return rootFolder;
	}

	/**
	 * Looking up Root and RootHub may insert them as a side effect. The flat view ID also counts
	 * as a root.
	 */
	public boolean isRootFolderId(String idFolder) {
		boolean res = false;
		if (idFolder != null) {
			String rootFolderId = getSpecialFolder(FolderType.Root).getId();
			String rootFolderHubId = getSpecialFolder(FolderType.RootHub).getId();
			if (idFolder.equals(rootFolderId) || idFolder.equals(rootFolderHubId) || idFolder.equals("FLAT_VIEW")) {
				res = true;
			}
		}

		return res;
	}

	/**
	 * Folders flagged Normal are treated as not found.
	 */
	public FolderDao findSpecialFolder(String identifier) {
		FolderDao meta = folderStore.findById(identifier);
		if (meta == null || meta.getFlags() == FolderType.Normal) {
			return null;
		}
		return meta;
	}

	/**
	 * Liste des dossiers spéciaux.
	 */
	public List<FolderDto> listFolders() {
		List<FolderDto> specialFolders = new ArrayList<FolderDto>();
		for (FolderDao folderDao : folderStore.findAllSpecialFolders()) {
			specialFolders.add(new FolderDto(folderDao));
		}

		return specialFolders;
	}

	/**
	 * Retourne le dossier spécial du type donné, en le créant si nécessaire.
	 * 
	 * @param type
	 *            folder type
	 * @return dossier ou null si pas trouve.
	 */
	public FolderDao getSpecialFolder(FolderType type) {
		if (type == FolderType.OtherSpecialFolder) {
			throw new IllegalArgumentException("getSpecialFolder of the type OtherSpecialFolder !");
		}
		FolderDao meta = folderStore.findByFlag(type);
		if (meta != null) {
			logger.trace("getSpecialFolder()", "Special folder founded : " + meta);
		} else {
			if (type == FolderType.Root) {
				meta = addSpecialFolder(FolderType.Root, "/");
			} else if (type == FolderType.RootHub) {
				String rootPath = MyCo.getAppContext().getString(R.string.hubFolderPath);
				meta = addSpecialFolder(FolderType.RootHub, rootPath);
			} else if (type == FolderType.FlatView) {
				meta = addSpecialFolder(FolderType.FlatView, "FLAT_VIEW");
			}
		}

		return meta;
	}

	/**
	 * Returns the existing folder for the flag if there is one, so the call is idempotent per
	 * type. Every type except Root is parented to the root, which creates the root first if
	 * needed. Root gets "/" and an empty parent ID.
	 */
	public FolderDao addSpecialFolder(FolderType type, String externalId) {
		FolderDao meta = null;
		FolderDao existingMeta = folderStore.findByFlag(type);
		if (existingMeta != null) {
			logger.trace("addSpecialFolder", "SpecialFolder " + type.name() + " already exist : " + existingMeta);
			meta = existingMeta;
		} else {
			String path = null;
			String name = null;
			String idParent = null;
			Universe universe = Universe.MY_DISK;

			String normId = externalId;
			// The stored normalized ID drops one trailing "/". The external ID keeps the value as
			// given.
			if (normId != null && normId.endsWith("/")) {
				normId = normId.substring(0, normId.length() - 1);
			}
			FolderDto parent = null;
			switch (type) {
				case CloudATrier:
					name = context.getString(R.string.aTrierFolderName);
					path = "/" + name + "/";
					parent = getRootFolder(universe);
					break;
				case FlatView:
					name = context.getString(R.string.flatViewFolderName);
					path = "/" + name + "/";
					parent = getRootFolder(universe);
					break;
				case Trash:
					name = context.getString(R.string.trashFolderName);
					path = "/" + name + "/";
					parent = getRootFolder(universe);
					break;
				case OtherSpecialFolder:
					name = normId;
					path = "/" + name + "/";
					parent = getRootFolder(universe);
					break;
				case Root:
					path = "/";
					name = "Cloud";
					normId = "/";
					break;
				case RootHub:
					name = context.getString(R.string.hubFolderName);
					path = "/" + name + "/";
					parent = getRootFolder(universe);
					break;
				default:
					logger.trace("addSpecialFolder", "SpecialFolder " + type.name() + " unknown - folder not created");
					return meta; // no creation
			}

			idParent = (parent != null) ? parent.getId() : "";
			meta = new FolderDao(path, normId, name, -1, idParent, universe);
			meta.setFlags(type);
			meta.setExternalId(externalId);

			// Origin folder
			if (type == FolderType.RootHub) {
				meta.setSource(Backend.HUB);
			} else {
				meta.setSource(Backend.CLOUD);
			}

			folderStore.insert(meta); // /!\ Maj BDD
			logger.trace("addSpecialFolder", "SpecialFolderMeta " + type.name() + " inserted : " + meta);
		}
		return meta;
	}

	/**
	 * Renomme un dossier et met à jour les chemins des fichiers et sous-dossiers.
	 * 
	 * @param identifier
	 * @param newName
	 */
	public boolean renameFolder(String identifier, String newName) {
		boolean result = false;
		FolderDao meta = folderStore.findById(identifier);
		if (meta == null) {
			logger.error("[renameFolder] Folder ID " + identifier + " does not exists");
			result = false;
		} else {
			String oldPathToRoot = meta.getExternalId();
			// Update folder path
			String regex = Pattern.quote(meta.getName()) + "[/]+$";
			String pathToRoot = oldPathToRoot.replaceFirst(regex, Matcher.quoteReplacement(newName));
			meta.setName(newName);
			if (!pathToRoot.endsWith("/")) {
				pathToRoot += "/"; // root folder have no pathToRoot
			}

			if (pathToRoot.startsWith("/")) {
				pathToRoot = pathToRoot.substring(1);
			}
			meta.setExternalId(pathToRoot);
			String pathToRootOld = pathToRoot.substring(0, pathToRoot.length() - 1);
			meta.setPathToRoot("/" + pathToRootOld);

			// Child files and folders are renamed by prefix only after this row is updated. They
			// use the external ID read before the change.
			int nbUpdate = folderStore.update(meta);
			if (nbUpdate != 0) {
				// rename all folder with pathToRoot into new path
				fileStore.renameFolderPath(oldPathToRoot, pathToRoot);
				folderStore.renameFolderPaths(oldPathToRoot, pathToRoot);
				logger.info("renameFolder", "Folder " + meta + " is renamed.");
				result = true;
			} else {
				logger.error("renameFolder", "Folder " + meta + " is not renamed");
			}

		}
		return result;
	}

	/**
	 * Rename or move the file.
	 * 
	 * @param idMetaData
	 * @param newName
	 * @return
	 */
	public boolean renameFile(String idMetaData, String newName) {
		boolean result = false;
		FileDao file = fileStore.getFileById(idMetaData);
		if (file == null) {
			logger.error("[renameFile] File ID " + idMetaData + " does not exists");
		} else {
			// Update only simple file system
			file.setName(newName);
			// File path :
			String pathToRoot = file.getPathToRoot();
			if (pathToRoot.startsWith("/")) {
				pathToRoot = pathToRoot.substring(1);
			}
			if (pathToRoot.endsWith("/")) {
				pathToRoot += newName;
			} else if (!"".equals(pathToRoot)) {
				// If path = "monDossier" and not "monDossier/"
				pathToRoot += "/" + newName;
			} else {
				// No path to root: only file name in pathToRoot
				pathToRoot = newName;
			}

			file.setExternalId(pathToRoot);
			long nbUpdate = fileStore.updateFile(file);
			if (nbUpdate != 0) {
				logger.info("renameFile", "File " + file + " is renamed.");
				result = true;
			} else {
				logger.error("renameFile", "File " + file + " is not renamed");
			}
		}
		return result;
	}

	public boolean setFileSize(String idMetaData, long size) {
		boolean result = false;
		FileDao file = fileStore.getFileById(idMetaData);
		if (file == null) {
			logger.error("[renameFile] File ID " + idMetaData + " does not exists");
		} else {
			file.setLastModified(size);
			long nbUpdate = fileStore.updateFile(file);
			if (nbUpdate != 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reset file. If necessary, re download it.
	 * 
	 * @param fileDto
	 *            file reset
	 * @param willBeDownloadedAgain
	 *            true = download file again false = file is only reseted
	 */
	public void resetFile(FileDto fileDto, boolean willBeDownloadedAgain) {
		FileDao file = fileStore.getFileById(fileDto.getId());
		if (file == null) {
			logger.error("resetFile", "File does not exists : " + fileDto);
		} else {
			logger.info("resetFile", "Reset file '" + file.getName() + "('" + file.getId() + "')'");
			file.setOrientation(fileDto.getOrientation());
			file.setLastModified(fileDto.lastModif);
			String basePath = StorageUtils.getBasePath(context);
			if (file.getLocalThumb() != null && !"".equals(file.getLocalThumb())) {
				File oldThumb = new File(basePath + "/" + file.getLocalThumb());
				oldThumb.delete();
			}
			file.setLocalThumb(null);
			file.setThumbSize(0);

			if (file.getLocalFile() != null && !"".equals(file.getLocalFile())) {
				File oldLocalFile = new File(basePath + "/" + file.getLocalFile());
				oldLocalFile.delete();
			}
			file.setLocalFile(null);
			file.setCacheFileSize(0);

			file.setStatus(DownloadState.NotDownloaded);
			file.setOfflineTransferStatus(SyncStatus.Waiting);
			file.setOfflineTransferFailureCause(TransferError.None);

			if (fileStore.updateFile(file) == -1) { // /!\ Maj BDD
				logger.error("resetFile", "Can't update database cache for file '" + file.getId() + "'");
			} else {
				if (fileDto.type == MediaType.Photo) {
					logger.debug("resetFile", "File is an image : download thumbnail");
					// Re download thumbnail
					DownloadThumbnailDto dobject = new DownloadThumbnailDto();
					dobject.setIdFile(file.getId());
					CacheUpdaterServiceManager manager = CacheUpdaterServiceManager.getInstance();
					manager.downloadThumbnail(dobject);
				}

				if (willBeDownloadedAgain) {
					logger.debug("resetFile", "Re-download file ...");
					CacheUpdaterServiceManager manager = CacheUpdaterServiceManager.getInstance();
					manager.downloadFile(new DownloadFileDto(file.getId(), DownloadPriority.HIGH, DownloadType.SINGLE_FILE_VIEW, null, true));
				}
			}
		}
	}

	/**
	 * Supprime la meta donnée et le fichier local avec leur entrée en base de données.
	 * 
	 * @param idMetaData
	 */
	public boolean deleteFileInvalidUniverse(String idMetaData) {
		return deleteFile(idMetaData, Universe.INVALID);
	}

	/**
	 * Supprime la meta donnée et le fichier local avec leur entrée en base de données.
	 * 
	 * @param idMetaData
	 */
	public boolean deleteFile(String idMetaData, Universe universe) {
		logger.info("deleteFile", "Delete file ID " + idMetaData + ", Universe = " + universe);
		boolean result = true;
		String basePath = StorageUtils.getBasePath(context);
		FileDao file = null;
		file = fileStore.getFileById(idMetaData);
		if (file == null) {
			logger.error("[deleteFile] File ID " + idMetaData + " does not exists");
		} else {
			String idParent = file.getIdParent();
			logger.debug("deleteFile", "Remove files in file system...");
			try {
				// Supprime le fichier lui-même
				if (file.getLocalFile() != null && !"".equals(file.getLocalFile())) {
					logger.debug("deleteFile", "Remove file '" + file.getLocalFile() + "'");
					File fileFile = new File(basePath + "/" + file.getLocalFile());
					fileFile.delete();
				}
				// Supprime le thumbnail associé
				if (file.getLocalThumb() != null && !"".equals(file.getLocalThumb())) {
					logger.debug("deleteFile", "Remove thumbnail '" + file.getLocalThumb() + "'");
					File thumb = new File(basePath + "/" + file.getLocalThumb());
					thumb.delete();
				}
			} catch (NullPointerException e) {
				return false;
			}
			// /!\ Maj BDD
			logger.debug("deleteFile", "Delete file in BDD");
			long returnValue = fileStore.deleteFile(idMetaData);
			if (returnValue != 1)
				result = false;

			// Update folder number of files :
			if (result) {
				// Update pagination
				logger.info("deleteFile", "Update parent folder pagination (idParent=" + idParent + ", universe=" + universe + ")");
				FolderPaginationDao foldersPaginationParent = paginationStore.findByFolder(idParent, universe);
				if (foldersPaginationParent != null) {
					// Number of files
					int numberOfFiles = foldersPaginationParent.getTotalFilesCount();
					numberOfFiles = numberOfFiles - 1;
					logger.info("deleteFile", "Update parent folder total files count to " + numberOfFiles);
					foldersPaginationParent.setTotalFilesCount(numberOfFiles);

					// Number of items (in Cloud/Hub)
					int numberOfItems = foldersPaginationParent.getTotalItemsCount();
					numberOfItems = numberOfItems - 1;
					logger.info("deleteFile", "Update parent folder total items count to " + numberOfItems);
					foldersPaginationParent.setTotalItemsCount(numberOfItems);

					// Number of items (loaded: page size)
					if (file.getSource() == Backend.CLOUD) {
						int itemsLoaded = foldersPaginationParent.getPageSize();
						itemsLoaded = itemsLoaded - 1;
						logger.info("deleteFile", "Update parent folder total Cloud items count to " + itemsLoaded);
						foldersPaginationParent.setPageSize(itemsLoaded);
					}

					if (!paginationStore.save(foldersPaginationParent)) {
						logger.error("deleteFile", "Error while updating parent folder pagination");
					}
				} else {
					logger.debug("deleteFile", "Parent folder Pagination does not exists for : " + idParent + " / " + universe);
				}

				// Update flat view pagination
				logger.info("deleteFile", "Update flatView folder pagination (universe=" + universe + ")");
				FolderPaginationDao foldersPaginationVT = paginationStore.findByFolder("FLAT_VIEW", universe);
				if (foldersPaginationVT != null) {
					// Number of files
					int numberOfFiles = foldersPaginationVT.getTotalFilesCount();
					numberOfFiles = numberOfFiles - 1;
					logger.info("deleteFile", "Update flatView folder total files count to " + numberOfFiles);
					foldersPaginationVT.setTotalFilesCount(numberOfFiles);

					// Number of items (in Cloud/Hub)
					int numberOfItems = foldersPaginationVT.getTotalItemsCount();
					numberOfItems = numberOfItems - 1;
					logger.info("deleteFile", "Update flatView folder total items count to " + numberOfItems);
					foldersPaginationVT.setTotalItemsCount(numberOfItems);

					// Number of items (loaded: page size)
					if (file.getSource() == Backend.CLOUD) {
						int itemsLoaded = foldersPaginationVT.getPageSize();
						itemsLoaded = itemsLoaded - 1;
						logger.info("deleteFile", "Update flatView folder total Cloud items count to " + itemsLoaded);
						foldersPaginationVT.setPageSize(itemsLoaded);
					}

					if (!paginationStore.save(foldersPaginationVT)) {
						logger.error("deleteFile", "Error while updating flatView folder pagination");
					}
				} else {
					logger.debug("deleteFile", "FlatView Pagination does not exists for : " + universe);
				}
			} else {
				logger.error("deleteFile", "Error while deleting file, don't update pagination");
			}
		}
		return result;
	}

	/**
	 * Supprime la meta donnée et le fichier local avec leur entrée en base de données.
	 * 
	 * @param idMetaData
	 */
	public boolean deleteFileAndLink(String idMetaData) {
		logger.info("deleteFileAndLink", "Delete file ID " + idMetaData);
		boolean result = true;
		String basePath = StorageUtils.getBasePath(context);
		FileDao file = null;
		file = fileStore.getFileById(idMetaData);
		if (file == null) {
			logger.error("[deleteFileAndLink] File ID " + idMetaData + " does not exists");
		} else {
			try {
				// Supprime le fichier lui-même
				if (file.getLocalFile() != null && !"".equals(file.getLocalFile())) {
					File fileFile = new File(basePath + "/" + file.getLocalFile());
					fileFile.delete();
				}
				// Supprime le thumbnail associé
				if (file.getLocalThumb() != null && !"".equals(file.getLocalThumb())) {
					File thumb = new File(basePath + "/" + file.getLocalThumb());
					thumb.delete();
				}
			} catch (NullPointerException e) {
				logger.error("", "", e);
				return false;
			}
			// /!\ Maj BDD
			long returnValue = fileStore.deleteFile(idMetaData);
			if (returnValue != 1)
				result = false;
		}
		return result;
	}

	/**
	 * Supprime la meta donnée du dossier et les fichiers qu'il contient du cache. Ainsi que les méta données de
	 * pagination
	 * 
	 * @param idMetaData
	 */
	public boolean deleteFolder(String idMetaData) {

		List<FileDao> filesToDelete = null;
		filesToDelete = fileStore.getFilesInFolderSortedByName(idMetaData);

		// Delete files
		for (FileDao fileToDelete : filesToDelete) {
			// INVALID is passed as the universe, so the pagination lookups in deleteFile are done
			// under that universe.
			deleteFileInvalidUniverse(fileToDelete.getId());
		}

		// Delete pagination info
		paginationStore.deleteByFolderId(idMetaData);

		// Remove all sub folder :
		List<FolderDao> children = folderStore.findChildren(idMetaData);
		for (FolderDao child : children) {
			deleteFolderMeta(child.getId());
		}
		return true;
	}

	/**
	 * Deletes the folder row, then its content, through deleteFolder. Recursion continues only
	 * when a row was actually deleted, so a folder already removed stops the descent.
	 */
	public boolean deleteFolderMeta(String id) {
		// Remove meta data in database
		boolean result = false;

		long returnValue = folderStore.delete(id);
		if (returnValue != 0) {
			result = true;
		}

		if (result) {
			return deleteFolder(id);
		} else {
			return false;
		}

	}

	/*
	 * === Get files & thumbnails local paths ===
	 */

	/**
	 * Chemin complet du fichier local.
	 * 
	 * @return chemin du fichier s'il est en cache, null sinon.
	 */
	public String getLocalFileUri(String idFile) {
		String result = null;
		String localFile = getLocalFileName(idFile);
		if (localFile != null) {
			String basePath = StorageUtils.getBasePath(context);
			result = basePath + "/" + localFile;
		} else {
			logger.error("getLocalFileUri", "Local file name is null");
		}
		return result;
	}

	/**
	 * Nom du thumbnail. Ne préfixe pas avec le chemin de base.
	 * 
	 * @param idFile
	 *            internal file ID
	 * @return nom du fichier s'il est en cache uniquement.
	 */
	public String getThumbnailLocalName(String idFile) {
		String thumbName = null;
		FileDao fileDao = fileStore.getFileById(idFile);
		if (fileDao != null) {
			if (fileDao.getLocalThumb() != null && !"".equals(fileDao.getLocalThumb())) {
				thumbName = fileDao.getLocalThumb();
			}
		}
		return thumbName;
	}

	/**
	 * Nom du fichier dans le cache local. S'il existe.
	 * 
	 * @param idFile
	 *            internal file ID
	 * @return nom du fichier s'il est en cache uniquement.
	 */
	public String getLocalFileName(String idFile) {
		String fileName = null;
		FileDao fileDao = fileStore.getFileById(idFile);
		if (fileDao == null) {
			logger.error("getLocalFileName", "File ID " + idFile + " does not exists");
		} else {
			if (fileDao.getLocalFile() != null && !"".equals(fileDao.getLocalFile())) {
				logger.debug("getLocalFileName", "File ID " + idFile + " have local file : " + fileDao.getLocalFile());
				fileName = fileDao.getLocalFile();
			} else {
				logger.debug("getLocalFileName", "Local file (ID " + idFile + ") not found");
			}
		}
		return fileName;
	}

	/**
	 * @return chemin complet du thumbnail si trouvé, null sinon.
	 */
	public String getThumbnailUri(String idFile) {
		String uri = null;

		String thumbName = getThumbnailLocalName(idFile);
		if (thumbName != null) {
			String basePath = StorageUtils.getBasePath(context);
			uri = basePath + "/" + thumbName;
		}

		return uri;
	}

	/**
	 * Retourne un descripteur de fichier associé au thumbnail. Le thumbnail est créé avec comme nom de fichier un uuid.
	 * Si un thumbnail existe déjà pour cette méta-donnée, il sera écrasé.
	 * 
	 * @param meta
	 *            file data
	 * @param thumbSize
	 *            Taille en octets du thumbnail. Permet d'évaluer s'il y a risque de déborder le cache
	 * @return un stream vers le fichier cible, ou null s'il y a une erreur.
	 */
	public FileOutputStream getLocalThumbOutputStream(FileDao meta, long thumbSize) {
		FileOutputStream result = null;

		if (meta == null) {
			logger.error("[getLocalThumbOutputStream] meta is null");
		} else {
			evictCache(thumbSize);

			if (meta.getLocalThumb() != null && !"".equals(meta.getLocalThumb())) {
				try {
					result = new FileOutputStream(StorageUtils.getBasePath(context) + "/" + meta.getLocalThumb());
				} catch (IOException e) {
					logger.error("", "", e);
					result = null;
				}
			} else {
				String uuid = UUID.randomUUID().toString();
				meta.setLocalThumb(uuid);
				meta.setThumbSize(thumbSize);
				meta.setThumbTimestamp(System.currentTimeMillis());

				File f = new File(StorageUtils.getBasePath(context) + "/" + uuid);
				try {
					f.createNewFile();
					result = new FileOutputStream(StorageUtils.getBasePath(context) + "/" + uuid);
				} catch (IOException e) {
					logger.error("", "", e);
					return result;
				}

				// The database is written after the file is created, so eviction and lookups see
				// the new thumbnail with its size and timestamp.
				fileStore.updateFile(meta); // /!\ Maj BDD
			}

		}

		return result;
	}

	/**
	 * Evict cache if maximum size is reached.
	 */
	public void freeCacheSpace() {
		// Passing 1 means eviction runs only once the cache has reached its limit. When it runs,
		// it still frees a full window.
		evictCache(1);
	}

	/**
	 * Evict the files cache. Evict as little as needed, we keep most recent, so we only evict the least recently used.
	 */
	@SuppressLint("NewApi")
	private synchronized boolean evictCache(long fileSize) {
		// Number of bytes to evict is the current cache size - the max cache
		// size + file size (file is included in cache size)
		long evictSizeRemaining = Math.max(windowCacheEvictionSize, fileSize);
		long actualCacheSize = fileStore.getCacheFileSize() + fileStore.getThumbFileSize();

		// Eviction starts only if adding fileSize would push the non-offline files plus thumbnails
		// past getCacheSize(). Offline entries are not counted here, unlike in getUsedCacheSize.
		if (actualCacheSize > getCacheSize() - fileSize) {
			boolean empty = false;
			// Each pass fetches a fresh batch of the oldest entries. Progress across passes
			// depends on evicted rows dropping out of those queries once their local name is
			// cleared. The loop ends when the target is met or both queries come back empty.
			while (evictSizeRemaining > 0 && !empty) {
				List<FileDao> thumbnails = fileStore.getFilesWithLocalThumb(batchSize);
				List<FileDao> files = fileStore.getCachedFiles(batchSize);
				LinkedList<FileDao> thumbnailsLL = new LinkedList<FileDao>(thumbnails);
				LinkedList<FileDao> filesLL = new LinkedList<FileDao>(files);

				if (thumbnails.size() == 0 && files.size() == 0) {
					empty = true;
				} else {
					if (thumbnails.size() == 0) {
						// If no thumbnail, only cache files needs to be removed
						while (filesLL.size() != 0 && evictSizeRemaining > 0) {
							FileDao metadata = filesLL.removeFirst();
							evictSizeRemaining -= metadata.getCacheFileSize();
							deleteLocalFile(metadata);
						}
					} else if (filesLL.size() == 0) {
						// If no files, only thumbnails need to be removed
						while (thumbnailsLL.size() != 0 && evictSizeRemaining > 0) {
							FileDao metadata = thumbnailsLL.removeFirst();
							evictSizeRemaining -= metadata.getThumbSize();
							deleteLocalThumb(metadata);
						}
					} else {
						// Merges the two oldest-first lists by timestamp, so the least recently
						// stored item goes first whatever its kind. On a tie the file is evicted.
						// The loop stops as soon as either list runs out, and the next outer pass
						// fetches both again.
						while (thumbnailsLL.size() != 0 && filesLL.size() != 0 && evictSizeRemaining > 0) {
							// While there's thumbnail and files in cache...
							// Compare oldest thumbnail and oldest file in cache
							FileDao oldestThumb = thumbnailsLL.get(0);
							FileDao oldestFile = filesLL.get(0);

							if (oldestThumb.getThumbTimestamp() < oldestFile.getFileTimestamp()) {
								// If oldest thumb is the oldest, remove it
								FileDao current = thumbnailsLL.removeFirst();
								evictSizeRemaining -= current.getThumbSize();

								deleteLocalThumb(current);
							} else {
								// else, remove oldest file
								FileDao current = filesLL.removeFirst();
								evictSizeRemaining -= current.getCacheFileSize();

								deleteLocalFile(current);
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * @return total cache size.
	 */
	public long getUsedCacheSize() {
		long fileSize = fileStore.getCacheFileSize();
		long offlineFileSize = fileStore.getOfflineCacheFileSize();
		long thumbSize = fileStore.getThumbFileSize();
		long offlineThumbSize = fileStore.getOfflineThumbFileSize();

		long result = fileSize + offlineFileSize + thumbSize + offlineThumbSize;
		logger.debug("getUsedCacheSize", "Cache sizes sum:" + StorageUtils.formatFileSize(result) + ", files:" + StorageUtils.formatFileSize(fileSize)
				+ ", offlineFiles:" + StorageUtils.formatFileSize(offlineFileSize) + ", thumb:" + StorageUtils.formatFileSize(thumbSize) + ", offlineThumb:"
				+ StorageUtils.formatFileSize(offlineThumbSize));

		return result;
	}

	/*
	 * === Database Cleaning ===
	 */

	public boolean deleteLocalFile(CloudItem fileDto) {
		boolean result = false;
		if (fileDto == null) {
			logger.error("deleteLocalFile", "FileDto is null");
		} else {
			String idFile = fileDto.getId();
			FileDao file = fileStore.getFileById(idFile);
			if (file == null) {
				logger.error("deleteLocalFile", "File not founded : " + fileDto);
			} else {
				result = deleteLocalFile(file);
			}
		}
		return result;
	}

	/**
	 * Update the file meta data (status is updated) and delete the local file.
	 * 
	 * @param file
	 *            Mettadata of the file to delete
	 * @return true if file is deleted or if file does not exists
	 */
	public boolean deleteLocalFile(FileDao file) {
		boolean result = true;
		File localFile = new File(StorageUtils.getBasePath(context) + "/" + file.getLocalFile());
		boolean fileDeleted = false;
		if (file.getLocalFile() == null || "".equals(file.getLocalFile())) {
			fileDeleted = true;
		} else {
			fileDeleted = localFile.delete();
		}
		if (fileDeleted) {
			file.setLocalFile(null);
			file.setCacheFileSize(0);
			file.setStatus(DownloadState.NotDownloaded);
			logger.info("deleteLocalFile", "Set file '" + file.getName() + "('" + file.getId() + "')' to not downloaded");
			long nbLine = fileStore.updateFile(file);
			if (nbLine <= 0) {
				// File is not updated in database
				result = false;
			}
		} else if (!localFile.exists()) {
			// File is not deleted beause not exists
			file.setLocalFile(null);
			file.setCacheFileSize(0);
			file.setStatus(DownloadState.NotDownloaded);
			logger.info("deleteLocalFile", "File does not exists - Set file '" + file.getName() + "('" + file.getId() + "')' to not downloaded");
			long nbLine = fileStore.updateFile(file);
			if (nbLine <= 0) {
				// File is not updated in database
				result = false;
			}
		} else {
			// File is not deleted
			result = false;
		}

		return result;
	}

	public boolean deleteLocalThumb(CloudItem fileDto) {
		boolean result = false;
		if (fileDto == null) {
			logger.error("deleteLocalThumb", "FileDto is null");
		} else {
			String idFile = fileDto.getId();
			FileDao file = fileStore.getFileById(idFile);
			if (file == null) {
				logger.error("deleteLocalThumb", "File not founded : " + fileDto);
			} else {
				result = deleteLocalThumb(file);
			}
		}
		return result;
	}

	/**
	 * Unlike deleteLocalFile, returns false when there is no thumbnail. The name is cleared to ""
	 * rather than null, and readers treat both as absent.
	 */
	public boolean deleteLocalThumb(FileDao file) {
		boolean result = true;
		if (file.getLocalThumb() != null && !"".equals(file.getLocalThumb())) {
			File localFile = new File(StorageUtils.getBasePath(context) + "/" + file.getLocalThumb());
			if (localFile.delete()) {
				file.setLocalThumb("");
				file.setThumbSize(0);

				long nbLine = fileStore.updateFile(file);
				if (nbLine > 0) {
					result = true;
				} else {
					// File is not deleted
					result = false;
				}
			} else if (!localFile.exists()) {
				// File is not deleted beause not exists
				file.setLocalThumb("");
				file.setThumbSize(0);

				long nbLine = fileStore.updateFile(file);
				if (nbLine <= 0) {
					// File is not updated in database
					result = false;
				}
			} else {
				// File is not deleted
				result = false;
			}
		} else {
			// No local thumbnail
			result = false;
		}

		return result;
	}

	/*
	 * === Private methods ===
	 */

	private String getFolderFromLogicalPath(String path, Universe universe) {
		FolderDto rootFolder = getRootFolder(universe);
		String result = null;
		if (rootFolder == null) {
			logger.error("getFolderFromLogicalPath", "Root folder is null !");
		} else {
			String rootId = rootFolder.getId();
			logger.debug("getFolderFromLogicalPath", "Search path '" + path + "' in folder " + rootFolder);
			if (path.equals("/") || path.equals("")) {
				// No path? Nothing to do, use root as document destination
				result = rootId;
			} else {
				// Retrieve path sub-folder, if necessary:
				String[] folders = path.split("/");
				String currentFolder = rootId;
				for (String folder : folders) {
					if (!folder.equals("")) {
						// Search folder :
						FolderDao result1 = null;

						// Search special folder
						result1 = findSpecialFolder(folder);
						if (result1 == null) {
							logger.trace("getFolderFromLogicalPath", "Folder '" + folder + "' is not a special folder, search it by name and parent");
							// If no special folder can be found, search normal
							// folder:
							List<FolderDao> idParentAndName = folderStore.findByNameAndParent(folder, currentFolder);
							for (FolderDao meta : idParentAndName) {
								if (meta.getName() != null && meta.getName().equals(folder)) {
									result1 = meta;
								}
							}
							if (result1 != null)
								logger.trace("getFolderFromLogicalPath", "Folder '" + folder + "' fouded : " + result1);
						} else {
							logger.trace("getFolderFromLogicalPath", "Folder '" + folder + "' is a special folder : " + result1);
						}
						// Id not founded:
						if (result1 == null) {
							logger.debug("getFolderFromLogicalPath", "Folder '" + folder + "' not fouded");
							return null;
						}
						// subfolderFounded case
						currentFolder = result1.getId();
					}
				}
				result = currentFolder;
			}
		}
		return result;
	}

	/**
	 * Retourne un stream en écriture associé au fichier. Le fichier est créé avec comme nom de fichier un uuid. Si un
	 * fichier local existe déjà pour cette méta-donnée, il sera écrasé.
	 * 
	 * @param fileDao
	 *            méta-donnée du fichier
	 * @param fileSize
	 *            Taille en octets du fichier à enregistrer. Permet d'évaluer s'il y a risque de déborder le cache
	 * @return un stream vers le fichier cible, ou null s'il y a une erreur.
	 */
	public FileOutputStream getLocalFileOutputStream(FileDao fileDao, long fileSize) {
		FileOutputStream result = null;

		if (fileDao == null) {
			logger.error("[getLocalFileOutputStream] Meta is null");
		} else {
			evictCache(fileSize);

			if (fileDao.getLocalFile() != null && !"".equals(fileDao.getLocalFile())) {
				try {
					result = new FileOutputStream(StorageUtils.getBasePath(context) + "/" + fileDao.getLocalFile());
				} catch (IOException e) {
					result = null;
				}
			} else {
				String uuid = UUID.randomUUID().toString();
				File f = new File(StorageUtils.getBasePath(context) + "/" + uuid);
				try {
					f.createNewFile();
					result = new FileOutputStream(StorageUtils.getBasePath(context) + "/" + uuid);
				} catch (IOException e) {
					return result;
				}

				logger.debug("getLocalFileOutputStream", "Set local file (ID:" + fileDao.getId() + ") : " + uuid);
				logger.debug("getLocalFileOutputStream", "Set time stamp (ID:" + fileDao.getId() + ") : " + System.currentTimeMillis());
				fileDao.setCacheFileSize(fileSize);
				fileDao.setLocalFile(uuid);
				fileDao.setFileTimestamp(System.currentTimeMillis());
				fileStore.updateFile(fileDao); // /!\ Maj BDD
			}
		}

		return result;
	}

	/*
	 * === Folders management ===
	 */

	public int getFolderItemCount(String id, Universe universe) {
		FolderPaginationDao pagination = paginationStore.findByFolder(id, universe);
		getFolderById(id);

		return (pagination != null) ? pagination.getTotalItemsCount() : -1;
	}

	/**
	 * The cloud item count is the loaded pageSize, which deleteFile decrements for Cloud files.
	 * Returns -1 without a pagination record.
	 */
	public int getFolderCloudItemCount(String id, Universe universe) {
		FolderPaginationDao pagination = paginationStore.findByFolder(id, universe);
		return (pagination != null) ? pagination.getPageSize() : -1;
	}

	/**
	 * A null oldId is not treated as equal and goes through. Children and files are re-parented
	 * first. The folder row is then deleted and reinserted under the new ID and marked
	 * non-temporary. A missing folder still leaves its children moved to newId.
	 */
	public FolderDao changeIdFolder(String oldId, String newId) {
		FolderDao result = null;
		if (oldId == null || !oldId.equals(newId)) {
			logger.debug("changeIdFolder", "Change ID Folder : " + oldId + " => " + newId);
			// Change id parent for children folder
			List<FolderDao> children = folderStore.findChildren(oldId);
			for (FolderDao child : children) {
				child.setIdParent(newId);
				folderStore.update(child);
			}
			// Change file pending children
			List<FileDao> files = fileStore.getFilesInFolderSortedByName(oldId);
			for (FileDao file : files) {
				file.setIdParent(newId);
				fileStore.updateFile(file);
			}

			// Change ID folder
			FolderDao folder = folderStore.findById(oldId);

			if (folder != null) {
				folderStore.delete(folder.getId());
				folder.setId(newId);
				folder.setTemporary(false);
				folderStore.insert(folder);
				result = folder;
			} else {
				logger.error("changeIdFolder", "Folder meta ID '" + oldId + "' does not exists");
			}

		} else {
			logger.warn("changeIdFolder", "Old ID folder : " + oldId + " and new " + newId + " are the same => don't change id folder");
		}
		return result;
	}

	/**
	 * /!\ execute a network request /!\ don't use it in UI thread /!\ potential MediationBaseException /!\ potential
	 * NullPointerException /!\ potential Exception
	 */
	public boolean shareFile(String fileId) {

		boolean result = false;
		try {
			// Read file data
			FileDto fileDto = CacheManager.getInstance().getFileById(fileId);
			String contentId = fileDto.getId();

			// Delete old share link for this file:
			fileInfoStore.deleteFileInfoByIdAndType(fileId, FileInfoType.SHARE.toString()); // /!\ Maj cacheBDD

			GetSharesRequest request = new GetSharesRequest();
			request.setParameter(ShareSearchParams.contentId, contentId);
			request.setParameter(ShareSearchParams.shareType, "SENT");

			PagedEntriesDto pagedEntriesDto = (PagedEntriesDto) request.abortHttpRequest();
			for (Entry entry : pagedEntriesDto.getEntries()) {
				FileInfoDao info = new FileInfoDao();
				info.setIdFile(fileDto.getId());
				info.setType(FileInfoType.SHARE);
				info.setValue(entry.toJson());
				logger.trace("updateFileInfos", "[" + contentId + "]Add share '" + entry.toJson());

				// Update share link (add as it has been deleted first)
				if (!fileInfoStore.insertFileInfo(info)) { // /!\ Maj cacheBDD
					logger.error("updateFileInfos", "Error on update or create share link");
				}
			}
			result = true;
		} catch (MediationBaseException e) {
			logger.error("", "", e);
		} catch (Exception e) {
			logger.error("", "", e);
		}
		return result;
	}

	/**
	 * /!\ execute a network request /!\ don't use it in UI thread /!\ potential MediationBaseException /!\ potential
	 * NullPointerException /!\ potential Exception Les informations comprennent la description et les méta-données du
	 * fichier
	 */
	public boolean updateFileInfos(String fileId) {

		FileDao fileDao;
		FileDao storeFileById;
		FileDto metaData;
		FileDto distantMetaData = null;
		FileExtraInfoDao info;
		com.orange.fr.cloudorange.common.database.FileDao store = com.orange.fr.cloudorange.common.database.FileDao.getInstance();
		boolean res = true;
		// Read file data
		metaData = CacheManager.getInstance().getFileById(fileId);
		if (metaData == null) {
			logger.error("updateFileInfos", "File ID " + fileId + " does not exists");
			return false;
		}

		// Get info from cloud
		try {
			GetFileInformationRequest request = new GetFileInformationRequest();
			request.setParameter(IdParams.id, metaData.getId());
			distantMetaData = (FileDto) request.abortHttpRequest();
		} catch (MediationBaseException e) {
			logger.error("", "", e);
			return false;
		}

		// Update metadata
		if (distantMetaData != null) {
			storeFileById = store.getFileById(fileId);
			if (storeFileById == null) {
				logger.error("updateFileInfos", "File ID " + fileId + " does not exists");
				return false;
			}
			fileDao = storeFileById;
			res = false;
			try {
				fileDao.setFileSize(distantMetaData.size);
				fileDao.setOriginDevice(distantMetaData.originDevice);
				fileDao.setAvailablePreviews(distantMetaData.getAvailablePreviews());
				fileDao.setTranscodingStatus(distantMetaData.getTranscodingStatus());

				if (fileDao.getMimeType() == MediaType.Photo) {
					int width = distantMetaData.getWidth();
					int height = distantMetaData.getHeight();
					fileDao.setWidth(width);
					fileDao.setHeight(height);
					fileDao.setOrientation(distantMetaData.getOrientation());
				} else if (fileDao.getMimeType() == MediaType.Video) {
					int width = distantMetaData.getWidth();
					int height = distantMetaData.getHeight();
					fileDao.setWidth(width);
					fileDao.setHeight(height);
					try {
						// Durations are rounded to whole units, and 0 is stored when they cannot
						// be read.
						fileDao.setLength(Math.round(distantMetaData.getLength()));
					} catch (Exception e) {
						fileDao.setLength(0);
						logger.info("updateDatabase", "Unable to parse duration (" + distantMetaData.getLength() + ")", e);
					}
				} else if (fileDao.getMimeType() == MediaType.Music) {
					try {
						fileDao.setLength(Math.round(distantMetaData.getLength()));
					} catch (Exception e) {
						fileDao.setLength(0);
						logger.info("updateDatabase", "Unable to parse duration (" + distantMetaData.getLength() + ")", e);
					}
					String artist = distantMetaData.getArtist();
					if (artist != null) {
						fileDao.setArtist(artist);
					}
					String album = distantMetaData.getAlbum();
					if (album != null) {
						fileDao.setAlbum(album);
					}
				}
				store.refreshFile(fileDao);
			} catch (NumberFormatException e) {
				return res;
			}
		}

		// Find legend
		info = FileExtraInfoDao.getInstance();
		if (distantMetaData != null) {
			// Remove all old legend :
			info.deleteFileInfoByIdAndType(fileId, FileInfoType.LEGEND.toString()); // /!\ Maj cacheBDD

			// update new legend
			FileInfoDao legend = new FileInfoDao();
			legend.setIdFile(fileId);
			legend.setType(FileInfoType.LEGEND);
			legend.setValue(distantMetaData.getDescription());
			if (!info.updateOrCreateFileInfo(legend)) { // /!\ Maj cacheBDD
				logger.error("updateFileInfos", "Error on update or create legend");
			}
		}
		return true;
	}
}
