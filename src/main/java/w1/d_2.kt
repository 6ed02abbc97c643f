/*
 * Location settings: d_2 is the response, whose a is the result e_2, whose b holds the states
 * f_2 (a = GPS usable, b = network location usable).
 */
package w1

class d_2(val a: e_2)

class e_2(val b: f_2?)

class f_2(val a: Boolean, val b: Boolean)
