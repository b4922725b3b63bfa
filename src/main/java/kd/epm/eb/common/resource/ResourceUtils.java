/*
 * Delegates to ResManager.loadResFormat to load a localized text by resource id and project,
 * filling placeholders such as %1 from args.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

/** 多语言文本 */
public class ResourceUtils {
    public static String loadString(String text, String resourceId, String project, Object... args) {
        return ResManager.loadResFormat(text, resourceId, project, args);
    }
}
