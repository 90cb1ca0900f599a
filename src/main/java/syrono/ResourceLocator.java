/*
 * Empty class whose Class object Version uses to locate the "version" resource.
 */
package syrono;

public class ResourceLocator {
}
