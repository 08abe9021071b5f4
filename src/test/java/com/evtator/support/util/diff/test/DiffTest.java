package com.evtator.support.util.diff.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.diff.Diff;
import com.evtator.support.util.diff.Diff.DiffResult;
import com.evtator.support.util.diff.OrderTreeDiff;
import com.evtator.support.util.diff.TreeComparator;
import com.evtator.support.util.diff.TreeDiff;
import com.evtator.support.util.diff.TreeModel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.util.List;

import org.junit.Test;

public class DiffTest
{
    private static String ops(List<DiffResult> results)
    {
        StringBuilder sb = new StringBuilder();
        for (DiffResult r : results) {
            Object o = r.op == DiffResult.Op.DELETION ? r.a : r.b;
            sb.append(r.op.name().charAt(0)).append(o instanceof Node ? ((Node) o).getNodeName() : o).append(' ');
        }
        return sb.toString().trim();
    }

    private static final TreeComparator<Node, Node> BY_NAME = new TreeComparator<Node, Node>() {
        public boolean equal(Node a, Node b) { return a.getNodeName().equals(b.getNodeName()); }
    };

    @Test
    public void testSequenceDiff()
    {
        String[] a = {"the", "quick", "brown", "fox", "jumps"};
        String[] b = {"the", "quick", "black", "fox", "jumps", "high"};
        assertEquals("Mthe Mquick Dbrown Iblack Mfox Mjumps Ihigh", ops(Diff.getResult(Diff.diff(a, b), a, b)));
        assertEquals(0, Diff.diff(a, a.clone()).length);
        Object[] lower = {"the", "quick"};
        Object[] upper = {"THE", "QUICK"};
        assertEquals("MTHE MQUICK", ops(Diff.getResult(Diff.diff(lower, upper,
                (x, y) -> x.toString().compareToIgnoreCase(y.toString())), lower, upper)));
        assertNull(Diff.diff(new Object[0], new Object[0]));
    }

    @Test
    public void testTreeDiffAndXml() throws Exception
    {
        AXml oldXml = CXmlUtil.parse("<root><a><x/></a><b/><c/></root>");
        AXml newXml = CXmlUtil.parse("<root><a><x/><y/></a><c/><d/></root>");
        List<DiffResult> results = TreeDiff.diff(TreeModel.createModel((Node) oldXml), TreeModel.createModel((Node) newXml), BY_NAME,
                new TreeDiff.TreeDiffProperties());
        assertEquals("Ma Mx Iy Mc Db Id", ops(results));

        AXml xml = TreeDiff.toXml(results, oldXml, newXml, new FunctionalJava.F2<Node, Node, Boolean>() {
            public Boolean f(Node a, Node b) { return true; }
        });
        assertEquals("<a><x/><y op=\"inserted\"/></a><c/><b op=\"deleted\"/><d op=\"inserted\"/>", xml.toString());

        List<DiffResult> ordered = OrderTreeDiff.diff(TreeModel.createModel((Node) oldXml), TreeModel.createModel((Node) newXml), BY_NAME,
                new OrderTreeDiff.OrderTreeDiffProperties());
        // the ordered diff walks the children as sequences: the same edits, in sequence order
        assertEquals("Ma Mx Db Iy Mc Id", ops(ordered));
    }
}
