/*
 * The annotation is kept at runtime so that JsonUtil's Gson naming strategy can read it by
 * reflection; fields without it keep their Java names.
 */
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Name of a field in the JSON that JsonUtil reads and writes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name();
}
