package com.jalnetor.game.UI

interface IMenuElement{
    var contents: ArrayList<IMenuElement>
    fun openContents(){

    }
    var name: String
    var shortName: String
    var isLeaf: Boolean

    fun open(){

    }

    /**
     * Leaves call open() and others call openContents(). Both default to doing nothing.
     */
    fun select(){
        if(isLeaf){
            open()
        }
        else{
            openContents()
        }
    }
}
