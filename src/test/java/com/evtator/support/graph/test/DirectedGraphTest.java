package com.evtator.support.graph.test;

import com.evtator.support.graph.DirectedGraph;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DirectedGraphTest {

    private static DirectedGraph<String> graph(String... edges) {
        DirectedGraph<String> g = new DirectedGraph<String>();
        for (String e : edges) {
            String[] n = e.split(">");
            g.addNode(n[0]);
            g.addNode(n[1]);
            g.addEdge(n[0], n[1]);
        }
        return g;
    }

    @Test
    public void testSortTopological() {
        DirectedGraph<String> g = graph("8>2", "2>3", "2>4", "3>5", "4>5", "8>6");
        g.addNode("1");
        List<String> sorted = g.sortTopological();
        Assert.assertEquals(7, sorted.size());
        for (String e : new String[] { "8>2", "2>3", "2>4", "3>5", "4>5", "8>6" }) {
            String[] n = e.split(">");
            Assert.assertTrue(e, sorted.indexOf(n[0]) < sorted.indexOf(n[1]));
        }
        Assert.assertEquals(new HashSet<String>(Arrays.asList("1", "8")), g.getMinimalNodes());
        Assert.assertEquals(new HashSet<String>(Arrays.asList("1", "5", "6")), g.getMaximalNodes());

        g.removeEdge("8", "6");
        Assert.assertTrue(g.isMinimalNode("6"));
        Assert.assertFalse(g.isMaximalNode("8"));
    }

    @Test(expected = IllegalStateException.class)
    public void testCycle() {
        graph("a>b", "b>c", "c>a").sortTopological();
    }

    @Test(expected = IllegalArgumentException.class)
    public void testEdgeToUnknownNode() {
        graph("a>b").addEdge("a", "x");
    }

    @Test
    public void testTransitiveReduction() {
        DirectedGraph<String> g = graph("1>2", "2>3", "2>4", "2>5", "5>5a", "5a>4", "4>6", "1>6");
        g.doTransitiveReduction();
        Assert.assertEquals(new HashSet<String>(Arrays.asList("3", "5")), g.getSuccessors("2"));
        Assert.assertEquals(new HashSet<String>(Arrays.asList("2")), g.getSuccessors("1"));
        Assert.assertEquals(new HashSet<String>(Arrays.asList("5a")), g.getPredecessors("4"));
    }
}
