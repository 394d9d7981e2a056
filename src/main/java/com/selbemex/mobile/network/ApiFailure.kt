package com.selbemex.mobile.network

/** Error de la API que conserva el código del backend y el estado. */
class ApiFailure(val code: String, val status: Int) : Exception(code)
