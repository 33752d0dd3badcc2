package com.example.apihealthapp

import java.util.UUID

// UUID del Servicio Principal
val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")

// UUIDs de las Características
// Característica de datos
val CHAR_DATOS_UUID: UUID = UUID.fromString("8c575a76-0663-4523-8320-22c6020586e4")

// Característica de control de imagen
val CHAR_IMAGE_CTRL_UUID: UUID = UUID.fromString("0a562085-f12a-4f40-9a3b-2870198d02c5")

// UUID Estándar para habilitar notificaciones (Client Characteristic Configuration Descriptor)
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
