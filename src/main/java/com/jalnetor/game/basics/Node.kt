/*
 * Tree node holding optional content and any number of child nodes.
 */
package com.jalnetor.game.basics

class Node<T> (
        var content: T? = null,
        vararg var children: Node<T>
)
