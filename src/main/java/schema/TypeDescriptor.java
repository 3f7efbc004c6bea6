/*
 * Describes a type's name, kind and nullability, and its indexed elements, each with a name, its
 * own descriptor, an optional flag and annotations. Elements are addressed by index, and
 * indexOfName maps a name to that index. The nested TypeDescriptorDefaults class gives static
 * fallbacks that an implementation can delegate to: not nullable, not inline and no annotations.
 */
package schema;

import java.util.Collections;
import java.util.List;

public interface TypeDescriptor {
    /// The type name.
    String getName();

    /// How the type is structured.
    TypeKind getKind();

    /// Whether the type accepts null values.
    boolean isNullable();

    /// Number of elements.
    int getElementCount();

    /// Name of the element at [index].
    String getElementName(int index);

    /// Index of the element with [name].
    int indexOfName(String name);

    /// Descriptor for the type of the element at [index].
    TypeDescriptor getElementDescriptor(int index);

    /// Whether the element at [index] is optional.
    boolean isElementOptional(int index);

    /// Annotations on this type.
    List getAnnotations();

    /// Annotations on the element at [index].
    List getElementAnnotations(int index);

    /// Whether this type is inline.
    boolean isInline();

    /**
     * Each helper takes a descriptor but ignores it and returns a fixed value.
     */
    abstract class TypeDescriptorDefaults {

        /// Types are not nullable by default.
        public static boolean defaultIsNullable(TypeDescriptor descriptor) {
            return false;
        }

        /// Types are not inline by default.
        public static boolean defaultIsInline(TypeDescriptor descriptor) {
            return false;
        }

        /// No annotations by default.
        public static List defaultAnnotations(TypeDescriptor descriptor) {
            // Collections.emptyList is immutable, so a caller must not add to the returned list.
            return Collections.emptyList();
        }

    }
}
