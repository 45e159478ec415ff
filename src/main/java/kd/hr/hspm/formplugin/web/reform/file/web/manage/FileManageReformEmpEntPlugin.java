/*
 * Form plugin with no event handlers, only a class logger; all behaviour comes from
 * AbstractFormPlugin.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 入离职档案插件
 */
public class FileManageReformEmpEntPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FileManageReformEmpEntPlugin.class);

}
