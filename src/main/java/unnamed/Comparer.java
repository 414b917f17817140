/*
 * A one-method ordering callback that compares two objects and returns an int.
 */
package unnamed;

public interface Comparer 
{
	int compare(Object first, Object second);
}
