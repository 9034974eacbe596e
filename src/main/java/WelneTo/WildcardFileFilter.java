package WelneTo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts regular files whose name matches the pattern; the default pattern is "*".
 */
class WildcardFileFilter implements FilenameFilter {
    /**
     * pattern字符
     */
    private String pattern = "*";

    /**
     * 构造函数
     */
    public WildcardFileFilter() {
        super();
    }

    /**
     * 构造函数
     *
     * @param pattern pattern
     */
    public WildcardFileFilter(String pattern) {
        super();
        this.pattern = pattern;
    }

    /**
     * 接受
     *
     * @param dir  目录
     * @param name 名
     * @return true/false
     */
    @Override
    public boolean accept(File dir, String name) {
        // Directories and missing paths are rejected first; only the bare name is matched against
        // the pattern.
        return new File(dir.getAbsolutePath(), name).isFile() && PatternMatcher.matches(name, this.pattern);
    }
}
