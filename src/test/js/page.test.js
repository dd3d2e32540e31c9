// The map page, run in jsdom as main's HTML loads it, against an Android interface that records calls.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const { JSDOM } = require("jsdom");

const script = fs.readFileSync(path.join(__dirname, "../../main/assets/res/valteDorGo.min.js"), "utf8");

async function page(connected = true) {
    const calls = [];
    const android = new Proxy({}, {
        get: (t, name) => (...args) => {
            calls.push([name, ...args]);
            return name === "getConnected" ? connected : name === "ceckQuality" ? 1 : 0;
        }
    });
    const dom = new JSDOM("<html><head><script>" + script + "</script></head><body>" +
        "<div id=\"main\"><div id=\"map\"></div></div></body></html>",
        { runScripts: "dangerously", beforeParse(window) { window.Android = android; } });
    const w = dom.window;
    const click = (id) => w.document.getElementById(id).click();
    const sent = () => calls.filter((c) => !["getConnected", "getLat", "getLon"].includes(c[0]));
    test.after(() => w.close());
    await new Promise((ready) => w.document.readyState === "complete" ? ready() : w.addEventListener("load", ready));
    return { w, calls, click, sent };
}

test("a sonde with its position shows its values", async () => {
    const { w } = await page();
    w.receiveSond(2, "RS41", 403.001, "T1234567", 45.0703, 7.6869, 1234.5, 5.5, -72, 0, 1200, 2, 0, 1, 0, 0, 0, 2.3);
    const text = w.document.getElementById("panel").textContent;
    for (const v of ["Sonde heard", "RS41", "403.001 MHz", "T1234567", "45.07030", "7.68690", "1234.5 m", "5.5 m/s", "RSSI -72", "AFC 1200 Hz", "firmware 2.3"]) {
        assert.ok(text.includes(v), v + " in " + text);
    }
});

test("Set sends what changed, a bad frequency sends nothing", async () => {
    const { w, click, sent } = await page();
    const heard = (freq, tipo) => w.receiveSond(0, "RS41", freq, "", 0, 0, 0, 0, -118, 0, 0, 0, 0, tipo, 0, 0, 0, 2.3);
    const set = (freq, type) => {
        w.document.getElementById("freq").value = freq;
        w.document.getElementById("type").value = type;
        click("set");
    };
    heard(403, 1);
    set("404.5", "1");
    heard(404.5, 1);
    set("404.5", "3");
    set("402", "5");
    set("4o3", "5");
    set("399.9", "5");
    const wait = ["attesaStart", "Setting the TTGO, please wait..."], toast = ["tostino", "The frequency must be between 400 and 406 MHz"];
    assert.deepStrictEqual(sent(), [["setFreq", "404.500"], wait, ["attesaEnd"], ["setType", "3"], wait,
        ["setBoth", "402.000", "5"], wait, toast, toast]);
});

test("Mute, Settings, Navigate, Open and Share call their methods", async () => {
    const { w, click, sent } = await page(true);
    w.receiveSond(2, "M20", 405.1, "ME123", 45.5, 9.25, 800, 0, -80, 1, 0, 0, 0, 2, 0, 0, 0, 2.3);
    for (const id of ["mute", "settings", "go", "geo", "share", "browser", "browsera", "browserb"]) click(id);
    assert.deepStrictEqual(sent(), [["setMute", 0], ["setting"], ["go", "45.5", "9.25"],
        ["geo", "geo:45.5,9.25?q=45.5,9.25(ME123)"], ["sendMail", "ME123", "M20", "45.5", "9.25"],
        ["browser"], ["browsera"], ["browserb"]]);
    const off = await page(false);
    off.click("settings");
    assert.deepStrictEqual(off.sent(), [["connectFrom"]]);
});
