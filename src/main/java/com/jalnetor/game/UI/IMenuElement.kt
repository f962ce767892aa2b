package com.jalnetor.game.UI

interface IMenuElement{
    var contents: ArrayList<IMenuElement>
    fun getContents_2(){

    }
    var name: String
    var shortName: String
    var isLeaf: Boolean

    fun open(){

    }

    /**
     * Leaves call open() and others call getContents_2(). Both default to doing nothing.
     */
    fun select(){
        if(isLeaf){
            open()
        }
        else{
            getContents_2()
        }
    }
}
