/* A value that a P2.b_2 future yields for c2.d_2 (DispatchCallback kinds other than 6). */
package Y1

class b_2
