/*
 * Catalogs the preset system dimensions. Each has its full number, a short number and the
 * member-tree form used to edit its members.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度
 */
public enum SysDimensionEnum {
    /**
     * Entity is the only constant whose short number equals its full number; every other constant
     * uses an abbreviation.
     */
    Entity("Entity", "Entity", "epm_entitymembertree"),
    Account("Account", "A", "epm_accountmembertree"),
    BudgetPeriod("BudgetPeriod", "BP", "epm_periodmembertree"),
    Version("Version", "V", "epm_versionmembertree"),
    DataType("DataType", "DT", "epm_datatypemembertree"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree"),
    AuditTrail("AuditTrail", "AT", "epm_audittrailmembertree"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree"),
    Metric("Metric", "M", "epm_metricmembertree");

    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** 维度成员表单 */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
