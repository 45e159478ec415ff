/*
 * Shared seed commands and step sequences for the batch upload and download tests, which run DATA
 * and then replay WIZARD and TYPES through Script.more. The rows give each attachment type an
 * entity, an attachment key and a field value that decide which person record a file attaches to.
 * The naming rules give one usable rule and others that the dialogs reject.
 */
package kd.hr.hspm.formplugin.web.attachment;

/**
 * Rows of the batch attachment tests: three people's files, their records, attachment types (one
 * under a picture parent), naming rules and attachment-manage rows.
 */
final class AttachmentRows {
    /**
     * Type 3 maps to hrpi_percre records whose cardtype equals "身份证", with key attachmentpanel;
     * type 8 maps to hrpi_personphoto with phototype "1", with key photo. Only persons 1001 and
     * 1002 have a card record, and only 1001 has a photo. Rule 61 joins name, number and the type
     * name with "_"; rule 62 has a number-only type segment and two custom segments; rule 63 is
     * rule 61 plus the custom value "序号".
     */
    static final String[] DATA = {
            "row hspm_ermanfile {\"id\":501,\"name\":\"张三\",\"number\":\"E001\",\"person\":{\"id\":1001}}",
            "row hspm_ermanfile {\"id\":502,\"name\":\"李四\",\"number\":\"E002\",\"person\":{\"id\":1002}}",
            "row hspm_ermanfile {\"id\":503,\"name\":\"王五\",\"number\":\"E003\",\"person\":{\"id\":1003}}",
            "row hspm_attachtype {\"id\":1,\"name\":\"证件\"}",
            "row hspm_attachtype {\"id\":3,\"name\":\"身份证\",\"parent\":{\"id\":1},\"entryentity\":[{\"entitynumber\":\"hrpi_percre\",\"attachmentname\":\"attachmentpanel\",\"fieldnumber\":\"cardtype\",\"fieldval\":\"身份证\"}]}",
            "row hspm_attachtype {\"id\":2145811830512051200,\"name\":\"图片\"}",
            "row hspm_attachtype {\"id\":8,\"name\":\"证件照\",\"parent\":{\"id\":2145811830512051200},\"entryentity\":[{\"entitynumber\":\"hrpi_personphoto\",\"attachmentname\":\"photo\",\"fieldnumber\":\"phototype\",\"fieldval\":\"1\"}]}",
            "row hrpi_percre {\"id\":7001,\"person\":{\"id\":1001},\"cardtype\":\"身份证\",\"iscurrentversion\":\"1\"}",
            "row hrpi_percre {\"id\":7002,\"person\":{\"id\":1002},\"cardtype\":\"身份证\",\"iscurrentversion\":\"1\"}",
            "row hrpi_personphoto {\"id\":7201,\"person\":{\"id\":1001},\"phototype\":\"1\",\"iscurrentversion\":\"1\"}",
            "row hspm_attachnamerule {\"id\":61,\"splitsign\":\"_\",\"entryentity\":[{\"attributetype\":\"2\",\"valueatribute\":\"name\"},{\"attributetype\":\"2\",\"valueatribute\":\"number\"},{\"attributetype\":\"3\",\"valueatribute\":\"name\"}]}",
            "row hspm_attachnamerule {\"id\":62,\"splitsign\":\"-\",\"entryentity\":[{\"attributetype\":\"2\",\"valueatribute\":\"name\"},{\"attributetype\":\"3\",\"valueatribute\":\"number\"},{\"attributetype\":\"4\"},{\"attributetype\":\"4\"}]}",
            "row hspm_attachnamerule {\"id\":63,\"splitsign\":\"_\",\"entryentity\":[{\"attributetype\":\"2\",\"valueatribute\":\"name\"},{\"attributetype\":\"2\",\"valueatribute\":\"number\"},{\"attributetype\":\"3\",\"valueatribute\":\"name\"},{\"attributetype\":\"4\",\"customval\":\"序号\"}]}",
            "file hr/a.txt AAA",
            "file hr/b.txt BBB",
            "row hspm_attachmanage {\"id\":11,\"attachtype\":{\"id\":3},\"ermanfile\":{\"id\":501},\"attachment\":{\"name\":\"a.txt\",\"url\":\"hr/a.txt\"}}",
            "row hspm_attachmanage {\"id\":12,\"attachtype\":{\"id\":8},\"ermanfile\":{\"id\":502},\"attachment\":{\"name\":\"b.txt\",\"url\":\"hr/b.txt\"}}",
            "row hspm_attachmanage {\"id\":13,\"attachtype\":{\"id\":3},\"ermanfile\":{\"id\":501},\"attachment\":{\"name\":\"a.txt\",\"url\":\"hr/b.txt\"}}",
            "open hspm_attachmanage"};

    /** The wizard opened by the tree list's batchimport for the files of rows 11 and 12 (张三, 李四). */
    static final String[] WIZARD = {"select 11,12", "op batchimport"};

    /** Step 2 and 3 of the wizard: types 身份证 and 证件照, so the grid is people × those types. */
    static final String[] TYPES = {"op next", "transfer transfercontainerap 3,8", "op finish"};

    private AttachmentRows() {
    }
}
