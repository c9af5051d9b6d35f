package com.selrabex.jimbo2023.app.dto

/** A location of the backend's list with its servers: the same thing as the backend entity. */
typealias LocationModel = app.model.LocationModelEntity
