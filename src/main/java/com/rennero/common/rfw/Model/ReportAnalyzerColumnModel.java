/*
 * Plain mutable bean for one report-analyzer column: a default title, the zColName and zTitle
 * strings, a position and a type, each with a getter and setter and no validation.
 */
package com.rennero.common.rfw.Model;

public class ReportAnalyzerColumnModel {

    private String defaultTitle;
    private String zColName;
    private String zTitle;
    /**
     * A boxed Integer, so a column whose position was never set holds null rather than 0.
     */
    private Integer position;
    private String type;

    public String getDefaultTitle() {
        return defaultTitle;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and position is not; a null field prints as
        // the bare word null.
        return "ReportAnalyzerColumnModel{" +
            "defaultTitle='" + defaultTitle + '\'' +
            ", zColName='" + zColName + '\'' +
            ", zTitle='" + zTitle + '\'' +
            ", position=" + position +
            ", type='" + type + '\'' +
            '}';
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }


    public String getzColName() {
        return zColName;
    }

    public void setzColName(String zColName) {
        this.zColName = zColName;
    }

    public String getzTitle() {
        return zTitle;
    }

    public void setzTitle(String zTitle) {
        this.zTitle = zTitle;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
