/*
 * Loads the transaction page once in headless Chromium through Selenium, and three tests check its
 * rendered layout, the behaviour of the narration field and the applet markup. openPage starts the
 * test web program and launches the browser with a fresh profile folder under target. It then
 * opens the page and waits for the bordered table, so each test starts from a loaded page;
 * closePage quits the browser. All tests share the single static driver and the same page, so
 * field values typed or alerts accepted in one test are still there for the next.
 */
package com.rennero.raymedi.common.trans.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestWebApp;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/** TracTransaction.html, compiled by GWT, served by the web program and rendered by headless Chromium. */
class TracTransactionPageTest {

    /**
     * The one browser session shared by every test; it stays null if openPage fails before the
     * driver is built, which closePage checks for.
     */
    private static WebDriver driver;

    @BeforeAll
    static void openPage() throws Exception {
        String base = TestWebApp.start();
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // The user-data-dir is a new temporary folder under target, whose parent is created first
        // if absent, so each run gets its own browser profile.
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory(Files.createDirectories(Path.of("target")), "chromium"));
        driver = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        // Every findElement call polls for up to 30 seconds before throwing, and findElements
        // waits the same way until it finds at least one match.
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(30));
        driver.get(base + "/TracTransaction.html");
        // Blocks until the page has built the bordered table, within the implicit wait, so no test
        // runs against a half-rendered page.
        driver.findElement(By.cssSelector("table.tran-Border"));
    }

    @AfterAll
    static void closePage() {
        // Null when openPage failed before the driver existed.
        if (driver != null) {
            driver.quit();
        }
    }

    /**
     * Returns the visible text of the first element matching the selector, waiting as the implicit
     * timeout allows, and throws NoSuchElementException when nothing matches.
     */
    private static String text(String css) {
        return driver.findElement(By.cssSelector(css)).getText();
    }

    @Test
    void doubleEntryLayoutHoldsItsGridsNarrationAndFunctionKeys() {
        // Only the direct child rows of the outer table are counted, not rows of tables nested
        // inside them.
        List<WebElement> rows = driver.findElements(By.cssSelector("table.tran-Border > tbody > tr"));
        assertEquals(7, rows.size());
        for (WebElement row : rows) {
            // Each of the seven rows holds one first cell spanning all four columns.
            assertEquals("4", row.findElement(By.xpath("./td")).getAttribute("colspan"));
        }
        assertEquals("Journal", text("td.trans-heading"));
        // Climbs from the cell whose text is exactly "Voucher No" to its row, and that row must
        // hold exactly one text box with id gfttttext.
        WebElement party = rows.get(1).findElement(By.xpath(".//td[text()='Voucher No']/.."));
        assertEquals(1, party.findElements(By.cssSelector("input#gfttttext.tran-TextBox")).size());
        assertTrue(rows.get(1).getText().contains("Reference"));
        // getText on the first row of the nested grid joins its header cells with spaces.
        assertEquals("Ledger Debit Credit", rows.get(2).findElement(By.cssSelector("table tr")).getText());
        assertTrue(rows.get(3).getText().contains("Discount"));
        assertEquals("Narration", text("td.tranInvHead"));
        assertTrue(rows.get(5).getText().contains("TrueBook"));
        // The two key labels come back on separate lines, so newlines are turned into spaces
        // before comparing.
        assertEquals("F2 Save F5 Clear", rows.get(6).getText().replace('\n', ' '));
        assertEquals("trans-Footer", rows.get(6).findElement(By.xpath("./td")).getAttribute("class"));
    }

    @Test
    void narrationTakesLettersDigitsAndSomeSignsUpTo500AndEnterSaves() {
        // The narration input is the input in the cell right after the narration label cell.
        WebElement narration = driver.findElement(By.xpath("//td[@class='tranInvHead']/following-sibling::td/input"));
        narration.clear();
        // The typed text mixes kept and dropped characters: '#', '(', ')', '!', '&', '"' and '$'
        // vanish, while letters, digits, spaces and . - , @ + * / % stay, giving the value below.
        narration.sendKeys("Rent #5 (paid)! 10% &\"ok\"$ a.b-c,d@e+f*g/h");
        assertEquals("Rent 5 paid 10% ok a.b-c,d@e+f*g/h", narration.getAttribute("value"));

        // Enter in the field asks for confirmation before saving; accepting the alert carries out
        // the save.
        narration.sendKeys(Keys.ENTER);
        assertEquals("Do you want to save the transaction?", driver.switchTo().alert().getText());
        driver.switchTo().alert().accept();
        // After the save, the sixth row's tooltip cell shows the narration, prefixed with program
        // 2 and screen 101.
        assertEquals("Program 2 of screen 101: Rent 5 paid 10% ok a.b-c,d@e+f*g/h",
                text("table.tran-Border > tbody > tr:nth-child(6) td.tran-tooltip-center"));

        ((JavascriptExecutor) driver).executeScript("arguments[0].value = 'x'.repeat(499)", narration);
        // The script sets 499 characters without going through key filtering; of the two typed
        // keys only "y" is kept, so the field stops at 500 characters.
        narration.sendKeys("yz");
        assertEquals("x".repeat(499) + "y", narration.getAttribute("value"));
    }

    @Test
    void appletIsWrittenAsObjectWithEmbedForChromeOnLinux() {
        // The applet object is looked up by its name inside the element with id applet.
        WebElement object = driver.findElement(By.cssSelector("#applet object[name=printApplet]"));
        assertEquals("clsid:CAFEEFAC-0016-0000-0000-ABCDEFFEDCBA", object.getAttribute("classid"));
        assertEquals("1", object.getAttribute("width"));
        assertEquals("1", object.getAttribute("height"));
        // Params are joined as name=value; in document order, so the expected string also fixes
        // their order.
        StringBuilder params = new StringBuilder();
        for (WebElement param : object.findElements(By.xpath("./param"))) {
            params.append(param.getAttribute("name")).append('=').append(param.getAttribute("value")).append(';');
        }
        assertEquals("type=application/x-java-applet;version=1.6;CODE=TrueBookPrint.class;archive=TrueBookPrint.jar;"
                + "screenCode=101;", params.toString());
        // The fallback embed sits in a comment element nested inside the object, and it repeats
        // the class, archive and screen code of the params.
        WebElement embed = object.findElement(By.cssSelector("comment > embed"));
        assertEquals("TrueBookPrint.class", embed.getAttribute("code"));
        assertEquals("TrueBookPrint.jar", embed.getAttribute("archive"));
        assertEquals("101", embed.getAttribute("screencode"));
    }
}
