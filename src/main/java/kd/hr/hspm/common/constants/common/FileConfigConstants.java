package kd.hr.hspm.common.constants.common;

/**
 * 档案展示配置常量
 */
public interface FileConfigConstants {
}
