package com.selnerio.jdbc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tree node tracking child nodes and the statements bound to it.
 *
 */
final class StatementNode {
   int id;
   protected Hashtable children;
   protected Vector  statements;
   StatementNode parent;

   StatementNode(int id, StatementNode parent) {
      this.id = id;
      // Children are keyed by statement id as an Integer.
      children = new Hashtable(2);
      statements = new Vector(2);

      this.parent = parent;
   }

   // Get the node for the statement handle statementId.
   // If no such node exist, create one.
   StatementNode getOrCreateChild(boolean multiSqlEnabled,
                                  int statementId) {
      StatementNode node;
      node = (StatementNode)children.get(new Integer(statementId));

      if(node == null){
         node = new StatementNode(statementId, this);
         children.put(new Integer(statementId), node);
      }
      Statement temps;
      for (int i=0; i<statements.size(); i++) {
         temps = (Statement)statements.elementAt(i);
      }

      return node;
   }

   //Deallocates all tree-structure that is nodes and statements at this
   //node of the tree.
   //Returns the parent node of this node.
   StatementNode close(boolean cleaningUpCompletely)
   {
      // close(true) leaves the subtree untouched and only returns the parent. close(false) closes
      // the children depth-first and then the results of this node's statements. Afterwards
      // children and statements are null, so the node must not be used again.
      if (!cleaningUpCompletely)
      {
         for (Enumeration e = children.elements(); e.hasMoreElements();) {
            StatementNode child = (StatementNode)e.nextElement();
            child.close(false);
         }
         children = null;
         for (int i=0; i < statements.size(); i++) {
             ((Statement)statements.elementAt(i)).closeCurrentResult(293);
         }
         statements = null;
      }
      return parent;
   }

   void addStatement(Statement statement) {
      statements.addElement(statement);
   }
}
