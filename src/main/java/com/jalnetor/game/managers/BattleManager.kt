/*
 * Sets up and settles fights in the current room, sharing the team list through
 * Global.mc.env.teamArray. setBattleConditions resets party states and builds teams, either
 * through the room's battle condition or through the default split. checkBattleOver reads that
 * list, marks the single surviving team as Win and returns it. giveResults turns each room party's
 * Win, Lose or Defeated state into results. clearPartyStateAndTeamArray resets those states, so it
 * must run after giveResults.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room

object BattleManager {

    fun setBattleConditions(room:Room?){
        if(room == null){
            return
        }
        //set party state as normal
        room.parties?.forEach{
            it.partyState = Party.EPartyState.Normal
        }

        val battleConditions = room.battleCondition

        if(battleConditions != null){
            battleConditions.setParties(room.parties)
        }
        else{
            setDefaultBattleTeam(room.parties)
        }

    }

    /**
     * Team 0 holds only the player party, even when that is null. Each other non-InAnimate party
     * gets a team of its own. InAnimate parties get teamIndex -1 and no team. Example: parties [A
     * (InAnimate), B, C] give [[player], [B], [C]], with B at index 1 and C at index 2.
     */
    fun setDefaultBattleTeam(parties:MutableList<Party>?){
        val teamArray = arrayListOf<ArrayList<Party?>>()

        var index = 0

        //main party
        teamArray.add(arrayListOf())
        teamArray[index].add(Global.mc.playerParty)
        Global.mc.playerParty?.run {
            teamIndex = index
        }
        index++

        //enemy party
        parties?.forEachIndexed { _, party ->
            party?.run {
                if(partyType == Party.EPartyType.InAnimate){
                    teamIndex = -1
                }else{
                    teamArray.add(arrayListOf())
                    teamIndex = index
                    teamArray[index].add(party)
                    ++index
                }
            }
        }
        Global.mc.env.teamArray = teamArray
    }

    fun checkBattleOver(): ArrayList<Party?>? {

        val teamArray = Global.mc.env.teamArray ?: return null

        // With one team or none, that team (or null) is returned without checking for defeats.
        if(teamArray.size <= 1){
            return teamArray.getOrNull(0)
        }

        var winTeam: ArrayList<Party?>?  = null

        teamArray.forEach {  team ->

            //a team has lost when none of its parties can still fight
            var teamIsLoser = true
            team.forEach {
                it?.run {
                    // A party keeps its team alive unless it is defeated or lost and the room has
                    // no reinforcement for it. checkLost runs only when checkDefeated returns
                    // false.
                    if(!((checkDefeated(removeFromRoom = true, setState = true)
                       || checkLost(removeFromRoom = true, setState = true))
                       && !(Global.mc.currentRoom?.hasReinforce(it) ?: false))){
                        teamIsLoser = false
                    }
                }
            }
            if(teamIsLoser){}
            else if(winTeam == null){
                winTeam = team
            }
            else{
                // A second surviving team means the fight goes on, and later teams are not
                // checked. When every team has lost, winTeam stays null, so null is returned then
                // too.
                return null
            }
        }

        (winTeam)?.forEach {
            it?.run{
                partyState= Party.EPartyState.Win
            }
        }

        return winTeam
    }

    fun clearPartyStateAndTeamArray(){
        Global.mc.playerParty?.partyState = Party.EPartyState.Normal

        val room = Global.mc.currentRoom

        room?.parties?.forEach {
            it.partyState = Party.EPartyState.Normal
            it?.teamIndex = -1
        }

        Global.mc.env.teamArray = null
    }

    fun giveResults(){

        val room = Global.mc.currentRoom ?: return

        room.parties?.forEach {
            when(it.partyState){
               Party.EPartyState.Win -> {
                   if(it?.areAllMembersDied() == true || it == null) {
                       //all members died
                   }
                   else {
                       //=> win
                       it.win()
                   }
               }
               Party.EPartyState.Lose -> {
                   it.winLoseCondition?.giveResult(it.winLoseCondition?.loseResult)
               }
               Party.EPartyState.Defeated -> {
                   it.winLoseCondition?.giveResult(it.winLoseCondition?.defeatResult)
               }
               Party.EPartyState.Surrendered -> {
               }
               Party.EPartyState.Normal ->{}
                else -> {}
            }
        }


    }

}
