/*
 * Lets a list page export or preview the files attached to its selected rows. Both actions read
 * the selection through selectedAttachments, which queries the attachment reference of each
 * selected row and drops rows that have none. A single file is copied into the temporary file
 * cache, and its URL is handed to the view. Several files are streamed into an in-memory zip,
 * which is then cached the same way.
 */
package kd.hr.hspm.business.attach.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 附件管理列表的导出与预览。列表的每一行通过 attachment 引用一个附件（bd_attachment：name, url）
 */
public class AttachManageService {
    private static final String HR_HSPM_BUSINESS = "hr-hspm-business";
    /**
     * 60 * 120 = 7200, the timeout passed to the temp file cache for every file saved here.
     */
    private static final int TEMP_FILE_TIMEOUT = 60 * 120;

    /**
     * Downloads the selected rows' files: one file as it is, several as one zip.
     */
    public static void contractdownload(IFormView view, IDataModel model) {
        List<DynamicObject> attachments = selectedAttachments(view);
        if (attachments.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要导出的附件。", "AttachManageService_0", HR_HSPM_BUSINESS));
            return;
        }
        if (attachments.size() == 1) {
            view.download(toTempUrl(attachments.get(0)));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        // The whole zip is built in memory, so it grows with the total size of the selected files.
        // toByteArray must run after this block, because closing the ZipOutputStream writes the
        // zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (DynamicObject attachment : attachments) {
                String name = attachment.getString("name");
                // A zip cannot hold two entries with the same name. A second "a.pdf" becomes
                // "(1)a.pdf", and a third becomes "(2)a.pdf"; the prefix is always added to the
                // original name.
                for (int i = 1; !names.add(name); i++) {
                    name = "(" + i + ")" + attachment.getString("name");
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            // A failure reading any file or writing the zip aborts the whole export as an
            // unchecked exception.
            throw new UncheckedIOException(e);
        }
        String zipName = ResManager.loadKDString("附件", "AttachManageService_1", HR_HSPM_BUSINESS) + ".zip";
        view.download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(zipName, new ByteArrayInputStream(zip.toByteArray()), TEMP_FILE_TIMEOUT));
    }

    /**
     * Opens the one selected row's file for preview.
     */
    public static void contractpreview(IFormView view) {
        List<DynamicObject> attachments = selectedAttachments(view);
        // Preview needs exactly one attachment, so zero or several usable rows only show the tip.
        if (attachments.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一个附件进行预览。", "AttachManageService_2", HR_HSPM_BUSINESS));
            return;
        }
        view.openUrl(toTempUrl(attachments.get(0)));
    }

    private static List<DynamicObject> selectedAttachments(IFormView view) {
        // The cast requires a list view; any other view fails with ClassCastException.
        IListView listView = (IListView) view;
        // This filter uses the selected rows' primary keys. Rows without an attachment are dropped
        // below, so the result can be shorter than the selection.
        QFilter filter = new QFilter("id", "in", listView.getSelectedRows().getPrimaryKeyValues());
        DynamicObject[] rows = new HRBaseServiceHelper(listView.getBillFormId()).query("attachment", new QFilter[]{filter});
        return Stream.of(rows).map(row -> row.getDynamicObject("attachment")).filter(a -> a != null).collect(Collectors.toList());
    }

    private static String toTempUrl(DynamicObject attachment) {
        // The file stream is closed once saveAsFullUrl returns or throws.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachment.getString("name"), in, TEMP_FILE_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
