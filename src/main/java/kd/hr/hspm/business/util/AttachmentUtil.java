/*
 * Wraps one picture path in a one-item list of attachment maps, the shape an attachment panel
 * reads.
 */
package kd.hr.hspm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 附件
 */
public class AttachmentUtil {
    /**
     * 图片路径转为附件面板的一条附件（名称为路径最后一段，url 为文件服务中的路径）
     */
    public static List<Map<String, Object>> changePicToAttachment(String picPath, String entityName) {
        Map<String, Object> attachment = new HashMap<>(8);
        // The same picture in the same entity always gets the same uid.
        attachment.put("uid", entityName + "-" + picPath);
        // Without a slash, lastIndexOf is -1, so the whole path becomes the name. For a/b/c.jpg
        // the name is c.jpg.
        attachment.put("name", picPath.substring(picPath.lastIndexOf('/') + 1));
        attachment.put("url", picPath);
        attachment.put("type", "image");
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(attachment);
        return attachments;
    }
}
