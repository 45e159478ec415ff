/*
 * The OCR service of hspm over the platform's OCR service: the recognised fields, or an error
 * result when the image is not recognised.
 */
package kd.hr.hspm.business.mservice.impl;

import java.util.Map;

import kd.bos.ai.OcrServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;

public class HspmOcrServiceImpl implements IHspmOcrService {
    /** The full url of a stored image. */
    public static String getImageFullUrl(String path) {
        return HRImageUrlUtil.getImageFullUrl(path);
    }

    @Override
    public AlgoResultData distinguishOcrImage(String entityId, String templateNumber, String imageUrl) {
        return result(OcrServiceHelper.recognize(templateNumber, imageUrl));
    }

    @Override
    public AlgoResultData detectFaceImage(String imageUrl) {
        return result(OcrServiceHelper.detectFace(imageUrl));
    }

    private static AlgoResultData result(Map<String, Object> data) {
        AlgoResultData result = new AlgoResultData();
        if (data == null) {
            result.setErrorCode(1);
            result.setDescription(ResManager.loadKDString("图片未能识别。", "HspmOcrServiceImpl_0", "hr-hspm-business"));
        } else {
            result.setData(data);
        }
        return result;
    }
}
