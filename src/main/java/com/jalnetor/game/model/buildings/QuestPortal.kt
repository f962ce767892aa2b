/*
 * Declares a building model with nothing beyond what BuildingModel provides.
 */
package com.jalnetor.game.model.buildings

class QuestPortal : BuildingModel()
