/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package app.taxi;

public class EmptyStub
{
}
