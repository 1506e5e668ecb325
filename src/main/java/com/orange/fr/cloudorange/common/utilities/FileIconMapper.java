/*
 * Maps a file name to a drawable resource id for three display contexts: header, list and mosaic.
 * Three static maps, filled once when the class loads, are keyed by extensions with a leading dot
 * and by the keys "photo", "video" and "music". Each getter first asks
 * CloudUtils.getFileTypeByExtension for a type and looks it up, then tries the whole file name as
 * a key, and otherwise returns an unknown-file icon for that context.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

import java.util.HashMap;
import java.util.Map;

public class FileIconMapper {

    static AppLogger logger = AppLogger.forClass(FileIconMapper.class);
    /**
     * For photo, video and music these entries reuse the list drawables rather than
     * header-specific ones.
     */
    static final Map<String, Integer> headerIcons;
    static final Map<String, Integer> listIcons;
    static final Map<String, Integer> mosaicIcons;
    /**
     * Each of the three maps receives the same 17 keys: 14 document extensions plus the three
     * media categories. A type with no key here falls through to the file-name lookup and then to
     * the default icon.
     */
    static
    {
        headerIcons = new HashMap<String, Integer>();
        listIcons = new HashMap<String, Integer>();
        mosaicIcons = new HashMap<String, Integer>();

        // Document
        listIcons.put(".csv"  ,  R.drawable.document_csv_list);
        listIcons.put(".doc"  ,  R.drawable.document_doc_list);
        listIcons.put(".docx"  ,  R.drawable.document_docx_list);
        listIcons.put(".pdf"  ,  R.drawable.document_pdf_list);
        listIcons.put(".pps"  ,  R.drawable.document_pps_list);
        listIcons.put(".ppt"  ,  R.drawable.document_ppt_list);
        listIcons.put(".pptx"  ,  R.drawable.document_pptx_list);
        listIcons.put(".rtf"  ,  R.drawable.document_rtf_list);
        listIcons.put(".svg"  ,  R.drawable.document_svg_list);
        listIcons.put(".xbm"  ,  R.drawable.document_xbm_list);
        listIcons.put(".xls"  ,  R.drawable.document_xls_list);
        listIcons.put(".xlsx"  ,  R.drawable.document_xlsx_list);
        listIcons.put(".xml"  ,  R.drawable.document_xml_list);
        listIcons.put(".txt"  ,  R.drawable.document_txt_list);

        // Photo
        listIcons.put("photo", R.drawable.icon_photo_list);

        // Video
        listIcons.put("video", R.drawable.icon_video_list);

        // Music
        listIcons.put("music", R.drawable.icon_audio_list);

        // Document
        mosaicIcons.put(".csv", R.drawable.document_csv_mosaic);
        mosaicIcons.put(".doc", R.drawable.document_doc_mosaic);
        mosaicIcons.put(".docx", R.drawable.document_docx_mosaic);
        mosaicIcons.put(".pdf", R.drawable.document_pdf_mosaic);
        mosaicIcons.put(".pps", R.drawable.document_pps_mosaic);
        mosaicIcons.put(".ppt", R.drawable.document_ppt_mosaic);
        mosaicIcons.put(".pptx", R.drawable.document_pptx_mosaic);
        mosaicIcons.put(".rtf", R.drawable.document_rtf_mosaic);
        mosaicIcons.put(".svg", R.drawable.document_svg_mosaic);
        mosaicIcons.put(".xbm", R.drawable.document_xbm_mosaic);
        mosaicIcons.put(".xlsx", R.drawable.document_xlsx_mosaic);
        mosaicIcons.put(".xls", R.drawable.document_xls_mosaic);
        mosaicIcons.put(".xml", R.drawable.document_xml_mosaic);
        mosaicIcons.put(".txt", R.drawable.document_txt_mosaic);

        // Photo
        mosaicIcons.put("photo", R.drawable.icon_photo_mosaic);

        // Video
        mosaicIcons.put("video", R.drawable.icon_video_mosaic);

        // Music
        mosaicIcons.put("music", R.drawable.icon_audio_mosaic);

        // Document
        headerIcons.put(".csv"  ,  R.drawable.icone_headercsv_1);
        headerIcons.put(".doc"  ,  R.drawable.icone_headerdoc_1);
        headerIcons.put(".docx"  ,  R.drawable.icone_headerdocx_1);
        headerIcons.put(".pdf"  ,  R.drawable.icone_headerpdf_1);
        headerIcons.put(".pps"  ,  R.drawable.icone_headerpps_1);
        headerIcons.put(".ppt"  ,  R.drawable.icone_headerppt_1);
        headerIcons.put(".pptx"  ,  R.drawable.icone_headerpptx_1);
        headerIcons.put(".rtf"  ,  R.drawable.icone_headerrtf_1);
        headerIcons.put(".svg"  ,  R.drawable.icone_headersvg_1);
        headerIcons.put(".xbm"  ,  R.drawable.icone_headerxbm_1);
        headerIcons.put(".xls"  ,  R.drawable.icone_headerxls_1);
        headerIcons.put(".xlsx"  ,  R.drawable.icone_headerxlsx_1);
        headerIcons.put(".xml"  ,  R.drawable.icone_headerxml_1);
        headerIcons.put(".txt"  ,  R.drawable.icone_headertxt_1);

        // Photo
        headerIcons.put("photo", R.drawable.icon_photo_list);

        // Video
        headerIcons.put("video", R.drawable.icon_video_list);

        // Music
        headerIcons.put("music", R.drawable.icon_audio_list);
    }

    /**
     * Returns icone_headerunknown_1 for a null name or one matching no key. Example: if the type
     * lookup gives ".pdf", the result is icone_headerpdf_1; if the type has no key but the name
     * itself is "photo", the second lookup gives icon_photo_list.
     */
    public static int getHeaderIconResource(String fileName){
        int fileIcon = R.drawable.icone_headerunknown_1;
        if(fileName != null) {
            // The type comes from the extension, resolved with the application context from MyCo.
            String type = CloudUtils.getFileTypeByExtension(fileName, MyCo.getAppContext());

            if(type != null && headerIcons.containsKey(type)) {
                // containsKey is checked first so that get never returns a null that unboxing to
                // int would fail on.
                fileIcon = headerIcons.get(type);
            }
            else if(headerIcons.containsKey(fileName)) {
                fileIcon = headerIcons.get(fileName);
            }
        }
        return fileIcon;
    }

    /**
     * Same two-step lookup against listIcons, with document_unknown_list as the fallback for null
     * or unmatched names.
     */
    public static int getListIconResource(String fileName){
        int fileIcon = R.drawable.document_unknown_list;
        if(fileName != null) {
            String type = CloudUtils.getFileTypeByExtension(fileName, MyCo.getAppContext());

            if(type != null && listIcons.containsKey(type)) {
                fileIcon = listIcons.get(type);
            }
            else if(listIcons.containsKey(fileName)) {
                fileIcon = listIcons.get(fileName);
            }
        }
        return fileIcon;
    }

    /**
     * Same two-step lookup against mosaicIcons, with document_unknown_mosaic as the fallback for
     * null or unmatched names.
     */
    public static int getMosaicIconResource(String fileName){
        int fileIcon = R.drawable.document_unknown_mosaic;
        if(fileName != null) {
            String type = CloudUtils.getFileTypeByExtension(fileName, MyCo.getAppContext());

            if(type != null && mosaicIcons.containsKey(type)) {
                fileIcon = mosaicIcons.get(type);
            }
            else if(mosaicIcons.containsKey(fileName)) {
                fileIcon = mosaicIcons.get(fileName);
            }
        }
        return fileIcon;
    }
}
