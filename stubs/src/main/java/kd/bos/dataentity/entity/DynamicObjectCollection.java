/*
 * Stand-in for the host platform's entity object list (kd.bos.dataentity.entity).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
