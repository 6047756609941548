/*
 * An empty class with no fields or methods of its own.
 */
package za.co.veltavo.insure.vitality.types;

public class QuerySupportResponse {
}
