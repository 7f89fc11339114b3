/*
 * Declares a public class with no fields or methods, so it adds no behaviour to the app.
 */
package art.superclusters.unboundedscreen;

public class EventManager {

}
