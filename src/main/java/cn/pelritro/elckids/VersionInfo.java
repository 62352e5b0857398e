/*
 * Gson target for the version-check JSON: a top-level "detail" object whose four fields are all
 * read as strings, so the version code and the mandatory flag must be parsed by the caller.
 */
package cn.pelritro.elckids;

public class VersionInfo {
    /**
     * Null when the JSON has no detail object.
     */
    private DetailInfo detail;

    public DetailInfo getDetail() {
        return detail;
    }

    public static class DetailInfo {
        private String appVersionCode;
        private String appExplain;
        private String appPath;
        private String isMandatory;

        public String getAppVersionCode() {
            return appVersionCode;
        }

        public String getAppExplain() {
            return appExplain;
        }

        public String getAppPath() {
            return appPath;
        }

        public String getIsMandatory() {
            return isMandatory;
        }
    }
}
