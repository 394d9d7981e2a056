package com.selbemex.mobile.forms

/** Lógica pura de validación y formato para los formularios. */
class FormValues {
  /** Convierte importes regionales sin separadores de miles a unidades mínimas exactas. */
  fun minorUnits(input: String): Long? {
    // A comma and a point are both treated as the decimal mark.
    val normalized = input.trim().replace(',', '.')
    // Only one optional comma or point is accepted, so thousands separators, signs and spaces
    // between digits are rejected.
    if (!Regex("""[0-9]{1,12}(\.[0-9]{0,2})?""").matches(normalized)) return null
    val parts = normalized.split('.')
    // Example: "25,5" becomes "25.5", so 25 * 100 + "50" = 2550. A missing fraction adds 0. Twelve
    // integer digits keep the product within Long.
    return parts[0].toLong() * 100L + (parts.getOrNull(1)?.padEnd(2, '0')?.toLong() ?: 0L)
  }

  fun orderError(
    description: String,
    pickupConfirmed: Boolean,
    deliveryConfirmed: Boolean,
    packages: Int,
    amount: String,
  ): String? =
    when {
      // The checks run in this order, so only the first failing field's message is returned.
      description.trim().length < 2 -> "Completá la descripción del pedido (al menos 2 caracteres)."
      !pickupConfirmed -> "Confirmá la dirección de retiro usando el buscador o un depósito activo."
      !deliveryConfirmed -> "Confirmá la dirección de entrega usando el buscador."
      packages <= 0 -> "Indicá al menos un bulto para este pedido."
      // A blank amount gets its own prompt. After this an unparsable amount and a zero amount each
      // get their message, and an amount above zero passes.
      amount.isBlank() -> "Ingresá la compensación del pedido."
      else -> when (val value = minorUnits(amount)) {
        null -> "Revisá la compensación: usá 25000 o 25000,50, sin separador de miles."
        else -> if (value <= 0L) "La compensación debe ser mayor que cero." else null
      }
    }

  /** Formatea un importe en unidades mínimas para que el usuario pueda modificarlo sin perder centavos. */
  fun moneyInput(minor: Long): String =
    "${minor / 100},${(minor % 100).toString().padStart(2, '0')}"

  /** Devuelve una etiqueta legible para el estado; los códigos desconocidos se devuelven tal cual. */
  fun baseStatus(status: String): String =
    when (status) {
      "draft" -> "Borrador"
      "sent" -> "Por responder"
      "accepted" -> "Aceptada"
      "rejected" -> "Rechazada"
      "expired" -> "Vencido"
      "withdrawn" -> "Retirada"
      "invoiced" -> "Facturado"
      "paid" -> "Cobrado"
      "planned" -> "Planificado"
      "open" -> "Publicado"
      "assigned" -> "Asignado"
      "in_progress" -> "En curso"
      "completed" -> "Terminado"
      "cancelled" -> "Cancelado"
      "invited" -> "Invitación enviada"
      "accepting" -> "Preparando jornada"
      "submitted" -> "En revisión"
      "changes_requested" -> "Corregir datos"
      "active" -> "Aprobada"
      "suspended" -> "Suspendida"
      "paused" -> "Pausado"
      "ended" -> "Finalizado"
      else -> status
    }
}
