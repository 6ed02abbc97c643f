/* The reCAPTCHA App Check provider: action is the reCAPTCHA action its tokens are made for. */
package appcheck

class RecaptchaAppCheckProvider(val action: String)
