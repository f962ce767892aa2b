package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Pool
import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

abstract class Command : Pool.Poolable {
	abstract var name: String

	/**
	 * A command parent is notified by its childs when they are done, instead of the command manager.
	 */
	var parentCommand: Command? = null
	
	/**
	 * this will be true if this command belong to an ability and that it shouldn't be undone because of an other command.
	 */
	var firstAbilityCommand: Boolean = false

	/**
	 * in that case the command will never be undone, even via an others undo.
	 */
	open var systemCommand: Boolean = false
	
	/**
	 * Won't be processed by the command manager and so won't be undone
	 */
	open var invalidated: Boolean = false
	
	open val timeLimit: Float = 5f
	open val hasMotion: Boolean = false

	open fun applyModelChange(mc: ModelController, cm: CommandManager) {
		if(Gdx.app.logLevel >= Application.LOG_DEBUG)
			Gdx.app.debug("DEBUG", "Command $name applying")
	}

	open fun applyMotion(cm: CommandManager) {
		if(Gdx.app.logLevel >= Application.LOG_DEBUG)
			Gdx.app.debug("DEBUG", "Command $name motion applying")
	}

	open fun endMotion() {
		if(Gdx.app.logLevel >= Application.LOG_DEBUG)
			Gdx.app.debug("DEBUG", "End Motion")}
	

	/**
	 * Completion goes to the parent when one is set, otherwise to the global manager, never both.
	 */
	open fun onCommandDone() {
		if (parentCommand != null)
			parentCommand?.onChildCommandDone(this)
		else
			Global.cm.onCommandDone(this)
	}

	/**
	 * This is called from the childs when they must report to their parent that they're done.
	 */
	open fun onChildCommandDone(command: Command) {}

	/**
	 * Return if it can be undone or not
	 */
	open fun undo(): Boolean { return true }

	/**
	 * Clears the fields declared here, so a reused pooled command starts without a parent and is
	 * not invalidated.
	 */
	override fun reset() {
		firstAbilityCommand = false
		systemCommand = false
		parentCommand = null
		invalidated = false
	}
	
	companion object {
		/**
		 * Holds one pool per concrete command class, created the first time that class is
		 * obtained.
		 */
		private val pools = mutableMapOf<Class<out Command>, Pool<out Command>>()
		
		fun <T : Command> obtain(type: Class<T>, creator: () -> T): T {
			// The creator is kept only by the first call for a type. Later calls for the same type
			// reuse that pool and ignore their own creator.
			val pool = pools.getOrPut(type) {
				object : Pool<T>() {
					override fun newObject(): T = creator()
				}
			} as Pool<T>  // Ok car on contrôle l'insertion
			
			return pool.obtain()
		}
		
		/**
		 * The pool is looked up by runtime class. A command whose class was never obtained has no
		 * pool, so freeing it does nothing.
		 */
		fun <T : Command> free(command: T) {
			(pools[command::class.java] as? Pool<T>)?.free(command)
		}
	}
}
