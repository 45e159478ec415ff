/*
 * Packs the selected attachments into one zip and publishes it as a temporary download. The naming
 * rule and the selected hspm_attachmanage rows are loaded first, and each row's file and
 * attachment type are then resolved from maps keyed by id. Each attachment is streamed from the
 * attachment file service into an in-memory zip entry named by buildName, with a numbered suffix
 * for repeated names. A single data map is shared by every progress report: it carries the count
 * packed so far and, at the end, the url of the zip saved to the temp file cache.
 */
package kd.hr.hspm.business.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.attach.enums.AttachNameRuleEntryTypeEnum;
import kd.hr.hspm.business.domian.repository.ERMFileRepository;
import kd.hr.hspm.business.domian.repository.attachment.AttachTypeRepository;

/**
 * @Description 批量下载附件任务：按命名规则命名所选附件（参数 ids 为 hspm_attachmanage 的主键，namerule 为命名规则主键），
 * 打成一个压缩包放入文件服务，并在任务数据中返回其 url
 */
public class AttachmentDownloadTask extends AbstractTask {
    private static final String HR_HSPM_BUSINESS = "hr-hspm-business";
    /**
     * 60 * 120 = 7200, the lifetime handed to saveAsFullUrl for the finished zip.
     */
    private static final int TEMP_FILE_TIMEOUT = 60 * 120;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // namerule must match an existing rule; an empty result makes [0] throw.
        DynamicObject nameRule = new HRBaseServiceHelper("hspm_attachnamerule")
                .query(new QFilter[]{new QFilter("id", "=", params.get("namerule"))})[0];
        DynamicObject[] rows = new HRBaseServiceHelper("hspm_attachmanage").query("ermanfile,attachtype,attachment",
                new QFilter[]{new QFilter("id", "in", params.get("ids"))});
        List<Long> fileIds = Arrays.stream(rows).map(row -> row.getLong("ermanfile.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> files = Arrays.stream(ERMFileRepository.queryByPkValues(fileIds))
                .collect(Collectors.toMap(file -> file.getLong("id"), Function.identity()));
        Map<Long, DynamicObject> types = Arrays.stream(AttachTypeRepository.queryAll())
                .collect(Collectors.toMap(type -> type.getLong("id"), Function.identity()));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        Map<String, Object> data = new HashMap<>(4);
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // isStop is checked before each entry. Once the task is stopped the loop ends, and the
            // entries already written are still saved below.
            for (int i = 0; i < rows.length && !isStop(); i++) {
                DynamicObject attachment = rows[i].getDynamicObject("attachment");
                String fileName = attachment.getString("name");
                // The extension keeps its dot and is taken after the last dot: report.v2.pdf gives
                // .pdf, while a name with no dot gives an empty extension.
                String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
                String baseName = buildName(nameRule, files.get(rows[i].getLong("ermanfile.id")), types.get(rows[i].getLong("attachtype.id")));
                String name = baseName + ext;
                // Names are unique across the whole zip, extension included: a second Rule.pdf
                // becomes Rule(1).pdf and a third becomes Rule(2).pdf.
                for (int n = 1; !names.add(name); n++) {
                    name = baseName + "(" + n + ")" + ext;
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
                    in.transferTo(out);
                }
                out.closeEntry();
                data.put("startDealNum", i + 1);
                // Integer division: 1 of 3 reports 33 percent and 3 of 3 reports 100. With no rows
                // the loop never runs, so there is no division by zero.
                feedbackProgress((i + 1) * 100 / rows.length, ResManager.loadKDString("正在打包附件：{0}/{1}", "AttachmentDownloadTask_0", HR_HSPM_BUSINESS, i + 1, rows.length), data);
            }
        } catch (IOException e) {
            // execute declares no checked exception, so read and zip failures are rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
        String zipName = ResManager.loadKDString("批量下载附件", "AttachmentDownloadTask_1", HR_HSPM_BUSINESS) + ".zip";
        // The bytes are read only after the try block has closed the ZipOutputStream, which writes
        // the archive's closing directory; reading them inside the block would give an incomplete
        // archive.
        data.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(zipName, new ByteArrayInputStream(zip.toByteArray()), TEMP_FILE_TIMEOUT));
        feedbackProgress(100, ResManager.loadKDString("打包完成", "AttachmentDownloadTask_2", HR_HSPM_BUSINESS), data);
    }

    /**
     * Joins the rule's segments with its separator: fixed text, the person's name or number, the
     * attachment type's name, or the custom text.
     */
    private static String buildName(DynamicObject nameRule, DynamicObject file, DynamicObject type) {
        // A null separator becomes an empty string, and the segments are then joined directly.
        StringJoiner name = new StringJoiner(Objects.toString(nameRule.getString("splitsign"), ""));
        for (DynamicObject entry : nameRule.getDynamicObjectCollection("entryentity")) {
            AttachNameRuleEntryTypeEnum segment = AttachNameRuleEntryTypeEnum.getEnums(entry.getString("attributetype"));
            String attribute = entry.getString("valueatribute");
            // valueatribute names the property read from the file or the attachment type; an
            // unrecognised segment type gives null and is skipped.
            String text = segment == AttachNameRuleEntryTypeEnum.TYPE_FIX_TEXT ? entry.getString("fixval")
                    : segment == AttachNameRuleEntryTypeEnum.TYPE_PERSON_FIELD ? file.getString(attribute)
                    : segment == AttachNameRuleEntryTypeEnum.TYPE_ITEM_FIELD ? type.getString(attribute)
                    : segment == AttachNameRuleEntryTypeEnum.TYPE_CUS_FIELD ? entry.getString("customval") : null;
            // Empty segments add neither text nor a separator: with separator "-" and segments A,
            // empty and B, the name is A-B. If every segment is empty, the entry name is just the
            // extension.
            if (text != null && !text.isEmpty()) {
                name.add(text);
            }
        }
        return name.toString();
    }
}
