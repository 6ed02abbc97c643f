/* The reCAPTCHA App Check provider: a is the reCAPTCHA action its tokens are made for. */
package W1

class d_2(val a: String)
