/* Holds the pending method-call result (a) of a location-service check. */
package s3

class B_2(val a: D3.q_2)
