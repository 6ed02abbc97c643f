/* A value that a P2.b_2 future yields for c2.d_2 (DispatchCallback kind 6). */
package S1

class b_2
