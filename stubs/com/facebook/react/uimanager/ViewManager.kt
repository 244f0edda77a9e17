// Stand-in for React Native's view manager types, named by ReactPackage only: this module has no views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

interface ReactShadowNode<T>
