// Stand-in for the shape-drawing library's join type (not served): how ShapeDrawer.path joins
// its segments. NONE leaves the joints as they fall; SMOOTH rounds each inner joint.
package space.earlygrey.shapedrawer;

public enum JoinType {
    NONE,
    SMOOTH
}
